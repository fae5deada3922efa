/*
 * Stand-in for Amazon Publisher Services / TAM (com.amazon.android:aps-sdk). The SDK is not served
 * here, and its bids come only from Amazon's servers; this stand-in answers with the bids that a
 * run or test hands to StandInAps, and with no fill otherwise.
 */
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> customParams;

    DTBAdResponse(Map<String, List<String>> customParams) {
        this.customParams = Collections.unmodifiableMap(customParams);
    }

    /** The key-values that go into the ad server request. */
    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return customParams;
    }
}
