/*
 * Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk). The real SDK takes
 * its ads only from Meta's ad servers, which cannot be reached here, so this stand-in serves the
 * ads that a run or test hands to StandInAudienceNetwork, reports no fill otherwise, and records
 * impressions and clicks.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The "AdChoices" mark of an ad. */
public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        TextView label = new TextView(context);
        label.setText("AdChoices");
        addView(label);
    }
}
