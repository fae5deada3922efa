/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.nativead.NativeAd;

/** An image of a served ad; a file: URI is also loaded as its drawable. */
final class ServedImage extends NativeAd.Image {
    private final Uri uri;
    private Drawable drawable;
    private boolean loaded;

    ServedImage(String uri) {
        this.uri = Uri.parse(uri);
    }

    static ServedImage of(String uri) {
        return uri == null || uri.isEmpty() ? null : new ServedImage(uri);
    }

    @Override
    public Drawable getDrawable() {
        if (!loaded) {
            loaded = true;
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                drawable = Drawable.createFromPath(uri.getPath());
            }
        }
        return drawable;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public double getScale() {
        return 1.0;
    }
}
