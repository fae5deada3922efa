/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.sdk.AdQueue;

/**
 * The ad server of this stand-in. Ads come from the JSON file named by the system property
 * {@value #PROPERTY_FILE}, or from {@link #serve}. The file maps ad unit ids ("*" for any unit) to
 * a list of ads, each served once, in order:
 * <pre>
 * {"/6499/example/native": [
 *   {"id": "n1", "format": "native", "headline": "..", "body": "..", "advertiser": "..",
 *    "callToAction": "..", "image": "file:///..png", "icon": "file:///..png", "adapter": "..",
 *    "video": true, "aspectRatio": 1.78, "customControls": true},
 *   {"id": "c1", "format": "custom", "formatId": "11778778",
 *    "assets": {"headline": "..", "image": "image:file:///..png"}},
 *   {"id": "b1", "format": "banner", "width": 300, "height": 250, "headline": ".."}]}
 * </pre>
 * A request whose unit has no ad in a format the request accepts fails with no fill.
 */
public final class StandInAds {
    public static final String PROPERTY_FILE = "gms.ads.file";
    private static final String TAG = "StandInAds";

    private static final AdQueue queue = new AdQueue(PROPERTY_FILE, TAG);

    /** Every request made, in order: the unit id and the request. */
    public static final List<Map.Entry<String, AdRequest>> requests = Collections.synchronizedList(new ArrayList<>());
    /** Ids of the ads whose impression was recorded, in order. */
    public static final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
    /** Clicks, in order: the ad id, then ":" and the asset name for a custom format click. */
    public static final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    private StandInAds() {
    }

    /** Queues ads (a JSON array of ads as in the file) for an ad unit, or for any unit with "*". */
    public static synchronized void serve(String adUnitId, String adsJson) {
        queue.serve(adUnitId, adsJson);
    }

    /** Forgets queued ads and everything recorded; the file is read again on the next request. */
    public static synchronized void reset() {
        queue.clear();
        requests.clear();
        impressions.clear();
        clicks.clear();
    }

    /** Takes the first ad queued for the unit (or for "*") whose format is accepted, or null. */
    static synchronized JSONObject take(String adUnitId, AdRequest request, List<String> formats, List<String> customFormatIds) {
        requests.add(new java.util.AbstractMap.SimpleImmutableEntry<>(adUnitId, request));
        return queue.take(Arrays.asList(adUnitId, "*"), ad -> {
            String format = ad.optString("format", "native");
            return "custom".equals(format)
                    ? customFormatIds.contains(ad.optString("formatId"))
                    : formats.contains(format);
        });
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Loads a banner into the view, as AdManagerAdView.loadAd does. */
    public static void loadBanner(com.google.android.gms.ads.admanager.AdManagerAdView view, AdRequest request) {
        JSONObject ad = take(view.getAdUnitId(), request, Collections.singletonList("banner"), Collections.emptyList());
        onMain(() -> {
            AdListener listener = view.getAdListener();
            if (ad == null) {
                if (listener != null) listener.onAdFailedToLoad(noFill());
                return;
            }
            view.show(ad);
            if (listener != null) listener.onAdLoaded();
        });
    }

    public static ResponseInfo responseInfo(JSONObject ad) {
        return ResponseInfo.of(ad);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN, null);
    }
}
