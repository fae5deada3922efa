/*
 * Stand-in for Amazon Publisher Services / TAM (com.amazon.android:aps-sdk). The SDK is not served
 * here, and its bids come only from Amazon's servers; this stand-in answers with the bids that a
 * run or test hands to StandInAps, and with no fill otherwise.
 */
package com.amazon.device.ads;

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
 * Bids come from the JSON file named by the system property {@value #PROPERTY_FILE}, or from
 * {@link #serve}: slot UUIDs ("*" for any) mapped to lists of bids, each used once, in order.
 * A bid is the key-values to add to the ad request:
 * <pre>{"*": [{"amzn_b": ["bid1"], "amzn_h": ["aax-us-east.amazon-adsystem.com"], "amznslots": ["o300x250p1"]}]}</pre>
 */
public final class StandInAps {
    public static final String PROPERTY_FILE = "aps.bids.file";

    private static final Map<String, LinkedList<JSONObject>> queued = new HashMap<>();
    private static boolean fileRead;

    /** Every request made, in order. */
    public static final List<DTBAdRequest> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInAps() {
    }

    public static synchronized void serve(String slotUuid, String bidsJson) {
        try {
            JSONArray bids = new JSONArray(bidsJson);
            LinkedList<JSONObject> list = queued.computeIfAbsent(slotUuid, k -> new LinkedList<>());
            for (int i = 0; i < bids.length(); i++) {
                list.add(bids.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad bids JSON for " + slotUuid, e);
        }
    }

    public static synchronized void reset() {
        queued.clear();
        fileRead = false;
        requests.clear();
    }

    static synchronized JSONObject take(DTBAdRequest request) {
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
                    Log.w("StandInAps", "cannot read bids from " + path, e);
                }
            }
        }
        requests.add(request);
        List<String> keys = new ArrayList<>();
        for (DTBAdSize size : request.getSizes()) {
            keys.add(size.getSlotUUID());
        }
        keys.add("*");
        for (String key : keys) {
            LinkedList<JSONObject> list = queued.get(key);
            if (list != null && !list.isEmpty()) return list.removeFirst();
        }
        return null;
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
