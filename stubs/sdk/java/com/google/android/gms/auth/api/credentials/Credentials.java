/*
 * Stand-in for Smart Lock for Passwords (com.google.android.gms:play-services-auth, credentials).
 * The real store lives in Google Play services and the user's Google account, which are not here.
 * This stand-in keeps the saved sign-ins on the device: those a run or test gives it (the system
 * property "smartlock.credentials", a JSON array of {"id", "password", "name"}) and those the app
 * saves. With none saved a request fails; with several the user is asked to pick one.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.content.Context;

public final class Credentials {
    private Credentials() {
    }

    public static CredentialsClient getClient(Activity activity) {
        return new CredentialsClient(activity);
    }

    public static CredentialsClient getClient(Context context) {
        return new CredentialsClient(context);
    }
}
