/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * A banner. Its creative is the served ad's "headline" in a box of the served size; a click on
 * it is the ad's click, and its first time on screen records the impression.
 */
public final class AdManagerAdView extends ViewGroup {
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdSize adSize;
    private AdListener adListener;
    private JSONObject ad;
    private View creative;
    private boolean paused;
    private boolean impressionRecorded;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize[] getAdSizes() {
        return Arrays.copyOf(adSizes, adSizes.length);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = Arrays.copyOf(adSizes, adSizes.length);
        if (ad == null && adSizes.length > 0) adSize = adSizes[0];
        requestLayout();
    }

    /** The served size once loaded, else the first size asked for. */
    public AdSize getAdSize() {
        return adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public ResponseInfo getResponseInfo() {
        return ad == null ? null : StandInAds.responseInfo(ad);
    }

    public void loadAd(AdManagerAdRequest request) {
        StandInAds.loadBanner(this, request);
    }

    /** Shows a served banner ad (the stand-in's loaders call this). */
    public void show(JSONObject ad) {
        this.ad = ad;
        int width = ad.optInt("width", adSize != null ? adSize.getWidth() : 320);
        int height = ad.optInt("height", adSize != null ? adSize.getHeight() : 50);
        adSize = new AdSize(width, height);
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(ad.optString("headline", ""));
        creative = text;
        addView(creative);
        setOnClickListener(v -> {
            if (this.ad == null || destroyed) return;
            StandInAds.clicks.add(this.ad.optString("id"));
            if (adListener != null) {
                adListener.onAdClicked();
                adListener.onAdOpened();
            }
        });
        if (isAttachedToWindow()) recordImpression();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (isAttachedToWindow()) recordImpression();
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        destroyed = true;
        ad = null;
        removeAllViews();
        setOnClickListener(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpression();
    }

    private void recordImpression() {
        if (ad == null || impressionRecorded || paused || destroyed) return;
        impressionRecorded = true;
        StandInAds.impressions.add(ad.optString("id"));
        if (adListener != null) adListener.onAdImpression();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = adSize == null ? 0 : adSize.getWidthInPixels(getContext());
        int height = adSize == null ? 0 : adSize.getHeightInPixels(getContext());
        if (creative != null) {
            creative.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (creative == null) return;
        int x = ((right - left) - creative.getMeasuredWidth()) / 2;
        int y = ((bottom - top) - creative.getMeasuredHeight()) / 2;
        creative.layout(x, y, x + creative.getMeasuredWidth(), y + creative.getMeasuredHeight());
    }
}
