/*
 * Stand-in for Amazon Publisher Services / TAM (com.amazon.android:aps-sdk). The SDK is not served
 * here, and its bids come only from Amazon's servers; this stand-in answers with the bids that a
 * run or test hands to StandInAps, and with no fill otherwise.
 */
package com.amazon.device.ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, String> customTargets = new HashMap<>();

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public List<DTBAdSize> getSizes() {
        return Collections.unmodifiableList(sizes);
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public Map<String, String> getCustomTargets() {
        return Collections.unmodifiableMap(customTargets);
    }

    /** Asks for a bid; the callback runs on the main thread. */
    public void loadAd(DTBAdCallback callback) {
        JSONObject bid = StandInAps.take(this);
        StandInAps.onMain(() -> {
            if (bid == null) {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No ad returned from the server"));
                return;
            }
            Map<String, List<String>> params = new LinkedHashMap<>();
            for (Iterator<String> it = bid.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray values = bid.optJSONArray(key);
                List<String> list = new ArrayList<>();
                if (values == null) {
                    list.add(bid.optString(key));
                } else {
                    for (int i = 0; i < values.length(); i++) list.add(values.optString(i));
                }
                params.put(key, list);
            }
            callback.onSuccess(new DTBAdResponse(params));
        });
    }
}
