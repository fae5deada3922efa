/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

/** What a request asks for; the stand-in records each one in {@link StandInAds#requests}. */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Bundle customTargeting;
    private final String contentUrl;
    private final String publisherProvidedId;
    private final Location location;

    protected AdRequest(Bundle customTargeting, String contentUrl, String publisherProvidedId, Location location) {
        this.customTargeting = customTargeting;
        this.contentUrl = contentUrl;
        this.publisherProvidedId = publisherProvidedId;
        this.location = location;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public Location getLocation() {
        return location;
    }
}
