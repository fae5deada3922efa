/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.nativead.NativeAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A native ad as served from {@link StandInAds}. */
final class ServedNativeAd extends NativeAd {
    private final JSONObject ad;
    private final AdListener listener;
    private final List<NativeAd.Image> images = new ArrayList<>();
    private final NativeAd.Image icon;
    private final MediaContent mediaContent;
    private boolean impressionRecorded;
    private boolean destroyed;

    ServedNativeAd(JSONObject ad, AdListener listener, boolean startMuted) {
        this.ad = ad;
        this.listener = listener;
        ServedImage image = ServedImage.of(ad.optString("image", null));
        if (image != null) images.add(image);
        icon = ServedImage.of(ad.optString("icon", null));
        final boolean video = ad.optBoolean("video", false);
        final float aspectRatio = (float) ad.optDouble("aspectRatio", 0.0);
        final float duration = (float) ad.optDouble("duration", 0.0);
        final VideoController controller = new VideoController(ad.optBoolean("customControls", false), startMuted);
        mediaContent = new MediaContent() {
            @Override
            public boolean hasVideoContent() {
                return video;
            }

            @Override
            public float getAspectRatio() {
                return aspectRatio;
            }

            @Override
            public VideoController getVideoController() {
                return controller;
            }

            @Override
            public float getDuration() {
                return duration;
            }
        };
    }

    private String text(String name) {
        return ad.optString(name, null);
    }

    @Override
    public String getHeadline() {
        return text("headline");
    }

    @Override
    public String getBody() {
        return text("body");
    }

    @Override
    public String getAdvertiser() {
        return text("advertiser");
    }

    @Override
    public String getCallToAction() {
        return text("callToAction");
    }

    @Override
    public List<NativeAd.Image> getImages() {
        return images;
    }

    @Override
    public NativeAd.Image getIcon() {
        return icon;
    }

    @Override
    public MediaContent getMediaContent() {
        return mediaContent;
    }

    @Override
    public ResponseInfo getResponseInfo() {
        return ResponseInfo.of(ad);
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void recordImpression() {
        if (impressionRecorded || destroyed) return;
        impressionRecorded = true;
        StandInAds.impressions.add(ad.optString("id"));
        listener.onAdImpression();
    }

    @Override
    protected void recordClick() {
        if (destroyed) return;
        // A click here only records the ad id and fires onAdClicked then onAdOpened; the real SDK
        // also opens the ad's landing page, which this stub never does.
        StandInAds.clicks.add(ad.optString("id"));
        listener.onAdClicked();
        listener.onAdOpened();
    }
}
