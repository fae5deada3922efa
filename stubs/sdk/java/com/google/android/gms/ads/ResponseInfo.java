/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

/** Which adapter served an ad ("adapter" in the served ad, else the SDK's own). */
public final class ResponseInfo {
    private final String mediationAdapterClassName;
    private final String responseId;

    ResponseInfo(String mediationAdapterClassName, String responseId) {
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.responseId = responseId;
    }

    static ResponseInfo of(org.json.JSONObject ad) {
        return new ResponseInfo(ad.optString("adapter", "com.google.ads.mediation.admob.AdMobAdapter"), ad.optString("id", null));
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public String getResponseId() {
        return responseId;
    }
}
