/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth). Signing in needs Google
 * Play services and Google's account servers, which are not here. This stand-in signs in the
 * account that a run or test gives it (system properties "google.signin.email" and, optionally,
 * "google.signin.idtoken"), and reports a cancelled sign-in otherwise.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
