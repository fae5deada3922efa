/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + " Message: " + message + " Domain: " + domain + " }";
    }
}
