/*
 * Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk). The real SDK takes
 * its ads only from Meta's ad servers, which cannot be reached here, so this stand-in serves the
 * ads that a run or test hands to StandInAudienceNetwork, reports no fill otherwise, and records
 * impressions and clicks.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.sdk.AdQueue;

/**
 * The ad server of this stand-in. Ads come from the JSON file named by the system property
 * {@value #PROPERTY_FILE}, or from {@link #serve}: placement ids ("*" for any) mapped to lists
 * of ads, each served once, in order:
 * <pre>
 * {"123_456": [{"id": "fb1", "headline": "..", "body": "..", "advertiser": "..",
 *               "callToAction": "..", "coverImage": {"url": "file:///..", "width": 1200, "height": 628}}]}
 * </pre>
 */
public final class StandInAudienceNetwork {
    public static final String PROPERTY_FILE = "audience.network.ads.file";

    private static final AdQueue queue = new AdQueue(PROPERTY_FILE, "StandInAudienceNetwork");

    /** Placement ids of every ad request, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads whose impression was logged, in order. */
    public static final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads that were clicked, in order. */
    public static final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    private StandInAudienceNetwork() {
    }

    public static synchronized void serve(String placementId, String adsJson) {
        queue.serve(placementId, adsJson);
    }

    public static synchronized void reset() {
        queue.clear();
        requests.clear();
        impressions.clear();
        clicks.clear();
    }

    static synchronized JSONObject take(String placementId) {
        requests.add(placementId);
        return queue.take(placementId, "*");
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
