/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login). Logging in needs the Facebook
 * app or Facebook's servers, which are not here. This stand-in logs in the account that a run or
 * test gives it (system properties "facebook.login.token" and, optionally, "facebook.login.userid")
 * when the login screen returns, and reports a cancelled login otherwise.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public final class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
