/*
 * Stand-in for Amazon Publisher Services / TAM (com.amazon.android:aps-sdk). The SDK is not served
 * here, and its bids come only from Amazon's servers; this stand-in answers with the bids that a
 * run or test hands to StandInAps, and with no fill otherwise.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.sdk.AdQueue;

/**
 * Bids come from the JSON file named by the system property {@value #PROPERTY_FILE}, or from
 * {@link #serve}: slot UUIDs ("*" for any) mapped to lists of bids, each used once, in order.
 * A bid is the key-values to add to the ad request:
 * <pre>{"*": [{"amzn_b": ["bid1"], "amzn_h": ["aax-us-east.amazon-adsystem.com"], "amznslots": ["o300x250p1"]}]}</pre>
 */
public final class StandInAps {
    public static final String PROPERTY_FILE = "aps.bids.file";

    private static final AdQueue queue = new AdQueue(PROPERTY_FILE, "StandInAps");

    /** Every request made, in order. */
    public static final List<DTBAdRequest> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInAps() {
    }

    public static synchronized void serve(String slotUuid, String bidsJson) {
        queue.serve(slotUuid, bidsJson);
    }

    public static synchronized void reset() {
        queue.clear();
        requests.clear();
    }

    static synchronized JSONObject take(DTBAdRequest request) {
        requests.add(request);
        List<String> keys = new ArrayList<>();
        for (DTBAdSize size : request.getSizes()) {
            keys.add(size.getSlotUUID());
        }
        keys.add("*");
        return queue.take(keys, bid -> true);
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
