/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), which is not served here, and
 * whose sign-in needs Twitter's servers. After Twitter.initialize(context), it signs in the
 * account that a run or test gives it (system properties "twitter.login.username",
 * "twitter.login.token", "twitter.login.secret") when the authorisation screen returns, and
 * reports a failed authorisation otherwise.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public final class Twitter {
    private static volatile Twitter instance;

    private Twitter() {
    }

    public static void initialize(Context context) {
        if (instance == null) instance = new Twitter();
    }

    public static Twitter getInstance() {
        Twitter current = instance;
        if (current == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        return current;
    }
}
