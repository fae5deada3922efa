/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A custom format ad as served from {@link StandInAds}: its "assets" are texts, or images written
 * as "image:&lt;uri&gt;".
 */
final class ServedCustomFormatAd implements NativeCustomFormatAd {
    private final JSONObject ad;
    private final JSONObject assets;
    private final AdListener listener;
    private final OnCustomClickListener clickListener;
    private boolean impressionRecorded;
    private boolean destroyed;
    private View measuredView;

    ServedCustomFormatAd(JSONObject ad, AdListener listener, OnCustomClickListener clickListener) {
        this.ad = ad;
        JSONObject given = ad.optJSONObject("assets");
        this.assets = given != null ? given : new JSONObject();
        this.listener = listener;
        this.clickListener = clickListener;
    }

    @Override
    public CharSequence getText(String assetName) {
        String value = assets.optString(assetName, null);
        return value == null || value.startsWith("image:") ? null : value;
    }

    @Override
    public NativeAd.Image getImage(String assetName) {
        String value = assets.optString(assetName, null);
        return value != null && value.startsWith("image:") ? ServedImage.of(value.substring("image:".length())) : null;
    }

    @Override
    public List<String> getAvailableAssetNames() {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = assets.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names;
    }

    @Override
    public String getCustomFormatId() {
        return ad.optString("formatId");
    }

    @Override
    public MediaContent getMediaContent() {
        return null;
    }

    @Override
    public DisplayOpenMeasurement getDisplayOpenMeasurement() {
        return new DisplayOpenMeasurement() {
            @Override
            public void setView(View view) {
                measuredView = view;
            }

            @Override
            public boolean start() {
                if (measuredView == null) return false;
                recordImpression();
                return true;
            }
        };
    }

    /** A click on an asset: recorded, then handed to the app's click listener when there is one. */
    @Override
    public void performClick(String assetName) {
        if (destroyed) return;
        StandInAds.clicks.add(ad.optString("id") + ":" + assetName);
        listener.onAdClicked();
        if (clickListener != null) {
            clickListener.onCustomClick(this, assetName);
        } else {
            listener.onAdOpened();
        }
    }

    @Override
    public void recordImpression() {
        if (impressionRecorded || destroyed) return;
        impressionRecorded = true;
        StandInAds.impressions.add(ad.optString("id"));
        listener.onAdImpression();
    }

    @Override
    public void destroy() {
        destroyed = true;
    }
}
