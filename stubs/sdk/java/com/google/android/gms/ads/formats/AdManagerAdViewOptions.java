/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    private final boolean manualImpressionsEnabled;

    private AdManagerAdViewOptions(Builder builder) {
        manualImpressionsEnabled = builder.manualImpressionsEnabled;
    }

    public boolean getManualImpressionsEnabled() {
        return manualImpressionsEnabled;
    }

    public static final class Builder {
        private boolean manualImpressionsEnabled;

        public Builder setManualImpressionsEnabled(boolean enabled) {
            manualImpressionsEnabled = enabled;
            return this;
        }

        public AdManagerAdViewOptions build() {
            return new AdManagerAdViewOptions(this);
        }
    }
}
