/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth). Signing in needs Google
 * Play services and Google's account servers, which are not here. This stand-in signs in the
 * account that a run or test gives it (system properties "google.signin.email" and, optionally,
 * "google.signin.idtoken"), and reports a cancelled sign-in otherwise.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    private GoogleSignInStatusCodes() {
    }
}
