/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

/** A banner size in dp. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(android.content.Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(android.content.Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && ((AdSize) other).width == width && ((AdSize) other).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
