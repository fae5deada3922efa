/*
 * Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk). The real SDK takes
 * its ads only from Meta's ad servers, which cannot be reached here, so this stand-in serves the
 * ads that a run or test hands to StandInAudienceNetwork, reports no fill otherwise, and records
 * impressions and clicks.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/** Shows the cover image of the ad registered with it, when the image is a local file. */
public class MediaView extends RelativeLayout {
    private ImageView imageView;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void show(NativeAdBase.Image image) {
        if (image == null || image.getUrl() == null || !image.getUrl().startsWith("file://")) return;
        android.graphics.drawable.Drawable drawable = android.graphics.drawable.Drawable.createFromPath(image.getUrl().substring("file://".length()));
        if (drawable == null) return;
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        imageView.setImageDrawable(drawable);
    }

    void clear() {
        if (imageView != null) imageView.setImageDrawable(null);
    }
}
