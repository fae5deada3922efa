/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login). Logging in needs the Facebook
 * app or Facebook's servers, which are not here. This stand-in logs in the account that a run or
 * test gives it (system properties "facebook.login.token" and, optionally, "facebook.login.userid")
 * when the login screen returns, and reports a cancelled login otherwise.
 */
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
