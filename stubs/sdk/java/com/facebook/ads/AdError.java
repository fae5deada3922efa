/*
 * Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk). The real SDK takes
 * its ads only from Meta's ad servers, which cannot be reached here, so this stand-in serves the
 * ads that a run or test hands to StandInAudienceNetwork, reports no fill otherwise, and records
 * impressions and clicks.
 */
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
