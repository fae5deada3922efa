/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth). Signing in needs Google
 * Play services and Google's account servers, which are not here. This stand-in signs in the
 * account that a run or test gives it (system properties "google.signin.email" and, optionally,
 * "google.signin.idtoken"), and reports a cancelled sign-in otherwise.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The account chooser; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .setPackage("com.google.android.gms")
                .putExtra("email_requested", options.isEmailRequested())
                .putExtra("server_client_id", options.getServerClientId());
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
