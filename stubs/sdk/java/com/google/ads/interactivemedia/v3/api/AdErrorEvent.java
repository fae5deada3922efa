/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia). The real
 * SDK fetches and plays video ads only through Google's ad servers, which cannot be reached here,
 * so this stand-in serves the video ads that a run or test hands to StandInIma, reports an empty
 * response otherwise, and records impressions and clicks.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
