/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the views of a native ad. Once it shows an ad on screen the impression is recorded, and
 * clicks on its asset views are the ad's clicks, as with the SDK.
 */
public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View advertiserView;
    private View iconView;
    private View imageView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
        registerClicks(view);
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
        registerClicks(view);
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
        registerClicks(view);
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
        registerClicks(view);
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
        registerClicks(view);
    }

    public View getImageView() {
        return imageView;
    }

    public void setImageView(View view) {
        imageView = view;
        registerClicks(view);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
        registerClicks(view);
        showMedia();
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        for (View view : new View[]{headlineView, bodyView, callToActionView, advertiserView, iconView, imageView, mediaView}) {
            registerClicks(view);
        }
        showMedia();
        if (isAttachedToWindow()) recordImpression();
    }

    public void destroy() {
        nativeAd = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpression();
    }

    private void recordImpression() {
        if (nativeAd != null) nativeAd.recordImpression();
    }

    private void showMedia() {
        if (mediaView == null || nativeAd == null) return;
        mediaView.setMediaContent(nativeAd.getMediaContent());
        if (!nativeAd.getImages().isEmpty()) mediaView.showImage(nativeAd.getImages().get(0));
    }

    private void registerClicks(View view) {
        if (view == null || nativeAd == null) return;
        view.setOnClickListener(v -> {
            if (nativeAd != null) nativeAd.recordClick();
        });
    }
}
