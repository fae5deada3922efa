/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login). Logging in needs the Facebook
 * app or Facebook's servers, which are not here. This stand-in logs in the account that a run or
 * test gives it (system properties "facebook.login.token" and, optionally, "facebook.login.userid")
 * when the login screen returns, and reports a cancelled login otherwise.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
