/*
 * Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk). The real SDK takes
 * its ads only from Meta's ad servers, which cannot be reached here, so this stand-in serves the
 * ads that a run or test hands to StandInAudienceNetwork, reports no fill otherwise, and records
 * impressions and clicks.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

    private static final Map<String, LinkedList<JSONObject>> queued = new HashMap<>();
    private static boolean fileRead;

    /** Placement ids of every ad request, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads whose impression was logged, in order. */
    public static final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads that were clicked, in order. */
    public static final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    private StandInAudienceNetwork() {
    }

    public static synchronized void serve(String placementId, String adsJson) {
        try {
            JSONArray ads = new JSONArray(adsJson);
            LinkedList<JSONObject> list = queued.computeIfAbsent(placementId, k -> new LinkedList<>());
            for (int i = 0; i < ads.length(); i++) {
                list.add(ads.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad ads JSON for " + placementId, e);
        }
    }

    public static synchronized void reset() {
        queued.clear();
        fileRead = false;
        requests.clear();
        impressions.clear();
        clicks.clear();
    }

    static synchronized JSONObject take(String placementId) {
        if (!fileRead) {
            fileRead = true;
            String path = System.getProperty(PROPERTY_FILE);
            if (path != null) {
                try {
                    JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String key = it.next();
                        serve(key, all.getJSONArray(key).toString());
                    }
                } catch (IOException | JSONException e) {
                    Log.w("StandInAudienceNetwork", "cannot read ads from " + path, e);
                }
            }
        }
        requests.add(placementId);
        for (String key : new String[]{placementId, "*"}) {
            LinkedList<JSONObject> list = queued.get(key);
            if (list != null && !list.isEmpty()) return list.removeFirst();
        }
        return null;
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
