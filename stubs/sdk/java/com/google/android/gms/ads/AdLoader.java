/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Loads one ad in any of the formats registered on its builder. */
public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final Map<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener> customListeners;
    private final Map<String, NativeCustomFormatAd.OnCustomClickListener> customClickListeners;
    private final OnAdManagerAdViewLoadedListener bannerListener;
    private final AdSize[] bannerSizes;
    private final AdListener adListener;
    private final NativeAdOptions nativeAdOptions;
    private boolean loading;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        customListeners = new HashMap<>(builder.customListeners);
        customClickListeners = new HashMap<>(builder.customClickListeners);
        bannerListener = builder.bannerListener;
        bannerSizes = builder.bannerSizes;
        adListener = builder.adListener != null ? builder.adListener : new AdListener() {
        };
        nativeAdOptions = builder.nativeAdOptions;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        List<String> formats = new ArrayList<>();
        if (nativeListener != null) formats.add("native");
        if (bannerListener != null) formats.add("banner");
        // Rather than sending the request to Google's ad servers, the stub takes an ad for this
        // unit and the registered formats from StandInAds. When there is none, the ad listener
        // gets a no-fill error on the main thread.
        JSONObject ad = StandInAds.take(adUnitId, request, formats, new ArrayList<>(customListeners.keySet()));
        loading = true;
        StandInAds.onMain(() -> {
            loading = false;
            if (ad == null) {
                adListener.onAdFailedToLoad(StandInAds.noFill());
                return;
            }
            // The served JSON picks the format, and native is used when it names none. The SDK's
            // choice comes from the ad server instead.
            String format = ad.optString("format", "native");
            if ("custom".equals(format)) {
                String formatId = ad.optString("formatId");
                NativeCustomFormatAd customAd = new ServedCustomFormatAd(ad, adListener, customClickListeners.get(formatId));
                customListeners.get(formatId).onCustomFormatAdLoaded(customAd);
            } else if ("banner".equals(format)) {
                AdManagerAdView view = new AdManagerAdView(context);
                view.setAdUnitId(adUnitId);
                view.setAdSizes(bannerSizes);
                view.setAdListener(adListener);
                view.show(ad);
                bannerListener.onAdManagerAdViewLoaded(view);
            } else {
                boolean startMuted = nativeAdOptions == null || nativeAdOptions.getVideoOptions() == null
                        || nativeAdOptions.getVideoOptions().getStartMuted();
                nativeListener.onNativeAdLoaded(new ServedNativeAd(ad, adListener, startMuted));
            }
            adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private final Map<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener> customListeners = new HashMap<>();
        private final Map<String, NativeCustomFormatAd.OnCustomClickListener> customClickListeners = new HashMap<>();
        private OnAdManagerAdViewLoadedListener bannerListener;
        private AdSize[] bannerSizes = new AdSize[0];
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forCustomFormatAd(String customFormatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customListeners.put(customFormatId, loadedListener);
            if (clickListener != null) customClickListeners.put(customFormatId, clickListener);
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            bannerListener = listener;
            bannerSizes = Arrays.copyOf(adSizes, adSizes.length);
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            nativeAdOptions = options;
            return this;
        }

        /**
         * The options are ignored in this stub, unlike the SDK, which applies them to the banner
         * views it loads.
         */
        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
