/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), which is not served here, and
 * whose sign-in needs Twitter's servers. After Twitter.initialize(context), it signs in the
 * account that a run or test gives it (system properties "twitter.login.username",
 * "twitter.login.token", "twitter.login.secret") when the authorisation screen returns, and
 * reports a failed authorisation otherwise.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final String PROPERTY_USER_NAME = "twitter.login.username";
    public static final String PROPERTY_TOKEN = "twitter.login.token";
    public static final String PROPERTY_SECRET = "twitter.login.secret";
    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public TwitterAuthClient() {
        Twitter.getInstance();
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /** Opens the authorisation screen; its result comes back through onActivityResult. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent("com.twitter.sdk.android.AUTHORIZE").setPackage(activity.getPackageName()), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) return;
        Callback<TwitterSession> current = callback;
        callback = null;
        String token = System.getProperty(PROPERTY_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null || token.isEmpty()) {
            current.failure(new TwitterException("Authorize failed."));
            return;
        }
        TwitterAuthToken authToken = new TwitterAuthToken(token, System.getProperty(PROPERTY_SECRET, ""));
        current.success(new Result<>(new TwitterSession(authToken, System.getProperty(PROPERTY_USER_NAME, ""))));
    }
}
