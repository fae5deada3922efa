/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads.nativead;

import android.view.View;

import com.google.android.gms.ads.MediaContent;

import java.util.List;

public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    List<String> getAvailableAssetNames();

    String getCustomFormatId();

    MediaContent getMediaContent();

    DisplayOpenMeasurement getDisplayOpenMeasurement();

    void performClick(String assetName);

    void recordImpression();

    void destroy();

    interface DisplayOpenMeasurement {
        void setView(View view);

        boolean start();
    }

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
