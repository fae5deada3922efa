/*
 * Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk). The real SDK takes
 * its ads only from Meta's ad servers, which cannot be reached here, so this stand-in serves the
 * ads that a run or test hands to StandInAudienceNetwork, reports no fill otherwise, and records
 * impressions and clicks.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAdBase implements Ad {
    private final Context context;
    private final String placementId;
    private JSONObject ad;
    private NativeAdListener listener;
    private final List<View> clickableViews = new ArrayList<>();
    private MediaView registeredMediaView;
    private boolean impressionLogged;
    private boolean destroyed;

    protected NativeAdBase(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        JSONObject served = StandInAudienceNetwork.take(placementId);
        StandInAudienceNetwork.onMain(() -> {
            if (destroyed || listener == null) return;
            if (served == null) {
                listener.onError(this, AdError.NO_FILL);
                return;
            }
            ad = served;
            listener.onAdLoaded(this);
            // Fires right after onAdLoaded with nothing downloaded, whereas the real SDK calls
            // onMediaDownloaded only once the ad's media has been fetched.
            listener.onMediaDownloaded(this);
        });
    }

    public boolean isAdLoaded() {
        return ad != null;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdInvalidated() {
        // Here only destroy() invalidates an ad; in the real SDK, a loaded ad also becomes
        // invalidated once it expires.
        return destroyed;
    }

    @Override
    public void destroy() {
        unregisterView();
        destroyed = true;
        ad = null;
    }

    public String getId() {
        return ad == null ? null : ad.optString("id", null);
    }

    private String text(String name) {
        return ad == null ? null : ad.optString(name, null);
    }

    public String getAdHeadline() {
        return text("headline");
    }

    public String getAdBodyText() {
        return text("body");
    }

    public String getAdvertiserName() {
        return text("advertiser");
    }

    public String getAdCallToAction() {
        return text("callToAction");
    }

    public Image getAdCoverImage() {
        JSONObject image = ad == null ? null : ad.optJSONObject("coverImage");
        return image == null ? null : new Image(image.optString("url", null), image.optInt("width"), image.optInt("height"));
    }

    /**
     * The clickable views become the ad's click targets; the impression is logged once the view
     * is on screen.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        unregisterView();
        if (ad == null) return;
        this.clickableViews.addAll(clickableViews);
        for (View clickable : this.clickableViews) {
            clickable.setOnClickListener(v -> {
                if (ad == null) return;
                StandInAudienceNetwork.clicks.add(getId());
                if (listener != null) listener.onAdClicked(this);
            });
        }
        registeredMediaView = mediaView;
        if (mediaView != null) mediaView.show(getAdCoverImage());
        // Being attached to a window counts as an impression here, with no check that the view is
        // visible, unlike the real SDK, which waits for the ad view to be shown on screen.
        if (view.isAttachedToWindow() || view.getWindowToken() != null) {
            logImpression();
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    logImpression();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public void unregisterView() {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(null);
        }
        clickableViews.clear();
        if (registeredMediaView != null) registeredMediaView.clear();
        registeredMediaView = null;
    }

    private void logImpression() {
        if (impressionLogged || ad == null) return;
        impressionLogged = true;
        StandInAudienceNetwork.impressions.add(getId());
        if (listener != null) listener.onLoggingImpression(this);
    }

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static final class NativeLoadAdConfig {
        private final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }
}
