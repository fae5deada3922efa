/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia). The real
 * SDK fetches and plays video ads only through Google's ad servers, which cannot be reached here,
 * so this stand-in serves the video ads that a run or test hands to StandInIma, reports an empty
 * response otherwise, and records impressions and clicks.
 */
package com.google.ads.interactivemedia.v3.api;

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
 * Video ads come from the JSON file named by the system property {@value #PROPERTY_FILE}, or from
 * {@link #serve}: ad tag URLs ("*" for any) mapped to lists of pre-roll ads, each served once:
 * <pre>{"*": [{"id": "v1", "media": "file:///.../ad.mp4", "durationMs": 15000}]}</pre>
 */
public final class StandInIma {
    public static final String PROPERTY_FILE = "ima.ads.file";

    private static final Map<String, LinkedList<JSONObject>> queued = new HashMap<>();
    private static boolean fileRead;

    /** Ad tag URLs of every request, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads that started playing, in order. */
    public static final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads that were clicked, in order. */
    public static final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    private StandInIma() {
    }

    public static synchronized void serve(String adTagUrl, String adsJson) {
        try {
            JSONArray ads = new JSONArray(adsJson);
            LinkedList<JSONObject> list = queued.computeIfAbsent(adTagUrl, k -> new LinkedList<>());
            for (int i = 0; i < ads.length(); i++) {
                list.add(ads.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad ads JSON for " + adTagUrl, e);
        }
    }

    public static synchronized void reset() {
        queued.clear();
        fileRead = false;
        requests.clear();
        impressions.clear();
        clicks.clear();
    }

    /** The next ad for the tag, or null (an empty VAST response). */
    public static synchronized JSONObject take(String adTagUrl) {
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
                    Log.w("StandInIma", "cannot read ads from " + path, e);
                }
            }
        }
        requests.add(adTagUrl);
        for (String key : new String[]{adTagUrl, "*"}) {
            LinkedList<JSONObject> list = queued.get(key);
            if (list != null && !list.isEmpty()) return list.removeFirst();
        }
        return null;
    }

    public static AdEvent event(final AdEvent.AdEventType type) {
        return () -> type;
    }

    public static AdErrorEvent errorEvent(final AdError error) {
        return () -> error;
    }
}
