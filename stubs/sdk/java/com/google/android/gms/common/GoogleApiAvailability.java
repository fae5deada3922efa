/*
 * Stand-in for GoogleApiAvailability of Google Play services (com.google.android.gms:play-services-base).
 * The app asks it only whether Google Sign-In and Smart Lock can be used, and those are stand-ins
 * here (see com.google.android.gms.auth.api): the real class would report Play services missing on
 * this JVM and so hide them. This one reports them available, unless a run sets the system property
 * "gms.available" to "false".
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static final String PROPERTY_AVAILABLE = "gms.available";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return "false".equals(System.getProperty(PROPERTY_AVAILABLE)) ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
