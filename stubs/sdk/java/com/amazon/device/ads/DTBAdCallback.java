/*
 * Stand-in for Amazon Publisher Services / TAM (com.amazon.android:aps-sdk). The SDK is not served
 * here, and its bids come only from Amazon's servers; this stand-in answers with the bids that a
 * run or test hands to StandInAps, and with no fill otherwise.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}
