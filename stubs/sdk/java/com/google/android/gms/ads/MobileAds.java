/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    /** Ad unit ids whose debug menu was asked for (the menu itself comes from Google's servers). */
    public static final List<String> debugMenuRequests = Collections.synchronizedList(new ArrayList<>());

    private MobileAds() {
    }

    /** The stand-in has no mediation adapters to start, so there is nothing to wait for. */
    public static void initialize(Context context) {
        Log.i("StandInAds", "initialised");
    }

    public static void openDebugMenu(Context context, String adUnitId) {
        debugMenuRequests.add(adUnitId);
        Log.i("StandInAds", "ad inspector asked for " + adUnitId + "; it needs Google's servers");
    }
}
