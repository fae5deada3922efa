/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
