/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth). Signing in needs Google
 * Play services and Google's account servers, which are not here. This stand-in signs in the
 * account that a run or test gives it (system properties "google.signin.email" and, optionally,
 * "google.signin.idtoken"), and reports a cancelled sign-in otherwise.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String PROPERTY_EMAIL = "google.signin.email";
    public static final String PROPERTY_ID_TOKEN = "google.signin.idtoken";

    static volatile GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /**
     * The chooser's answer (whatever result the chooser returned): the account given to the run, or
     * a cancelled sign-in. The id token is "google.signin.idtoken", else one made from the address.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = System.getProperty(PROPERTY_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        String token = System.getProperty(PROPERTY_ID_TOKEN, "google-id-token-" + email);
        GoogleSignInAccount account = new GoogleSignInAccount(email, token);
        signedIn = account;
        return Tasks.forResult(account);
    }
}
