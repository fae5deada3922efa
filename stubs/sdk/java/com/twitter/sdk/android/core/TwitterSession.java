/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), which is not served here, and
 * whose sign-in needs Twitter's servers. After Twitter.initialize(context), it signs in the
 * account that a run or test gives it (system properties "twitter.login.username",
 * "twitter.login.token", "twitter.login.secret") when the authorisation screen returns, and
 * reports a failed authorisation otherwise.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, String userName) {
        this.authToken = authToken;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userName;
    }
}
