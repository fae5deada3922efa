/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia). The real
 * SDK fetches and plays video ads only through Google's ad servers, which cannot be reached here,
 * so this stand-in serves the video ads that a run or test hands to StandInIma, reports an empty
 * response otherwise, and records impressions and clicks.
 */
package com.google.ads.interactivemedia.v3.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.sdk.AdQueue;

/**
 * Video ads come from the JSON file named by the system property {@value #PROPERTY_FILE}, or from
 * {@link #serve}: ad tag URLs ("*" for any) mapped to lists of pre-roll ads, each served once:
 * <pre>{"*": [{"id": "v1", "media": "file:///.../ad.mp4", "durationMs": 15000}]}</pre>
 */
public final class StandInIma {
    public static final String PROPERTY_FILE = "ima.ads.file";

    private static final AdQueue queue = new AdQueue(PROPERTY_FILE, "StandInIma");

    /** Ad tag URLs of every request, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads that started playing, in order. */
    public static final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads that were clicked, in order. */
    public static final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    private StandInIma() {
    }

    public static synchronized void serve(String adTagUrl, String adsJson) {
        queue.serve(adTagUrl, adsJson);
    }

    public static synchronized void reset() {
        queue.clear();
        requests.clear();
        impressions.clear();
        clicks.clear();
    }

    /** The next ad for the tag, or null (an empty VAST response). */
    public static synchronized JSONObject take(String adTagUrl) {
        requests.add(adTagUrl);
        return queue.take(adTagUrl, "*");
    }

    public static AdEvent event(final AdEvent.AdEventType type) {
        return () -> type;
    }

    public static AdErrorEvent errorEvent(final AdError error) {
        return () -> error;
    }
}
