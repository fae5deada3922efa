/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia). The real
 * SDK fetches and plays video ads only through Google's ad servers, which cannot be reached here,
 * so this stand-in serves the video ads that a run or test hands to StandInIma, reports an empty
 * response otherwise, and records impressions and clicks.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    enum AdEventType {
        ALL_ADS_COMPLETED, CLICKED, COMPLETED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED,
        FIRST_QUARTILE, LOADED, MIDPOINT, PAUSED, RESUMED, SKIPPED, STARTED, THIRD_QUARTILE, TAPPED
    }
}
