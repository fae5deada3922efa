/*
 * Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk). The real SDK takes
 * its ads only from Meta's ad servers, which cannot be reached here, so this stand-in serves the
 * ads that a run or test hands to StandInAudienceNetwork, reports no fill otherwise, and records
 * impressions and clicks.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
