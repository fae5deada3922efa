/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia). The real
 * SDK fetches and plays video ads only through Google's ad servers, which cannot be reached here,
 * so this stand-in serves the video ads that a run or test hands to StandInIma, reports an empty
 * response otherwise, and records impressions and clicks.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    public enum AdErrorType {
        LOAD, PLAY
    }

    public enum AdErrorCode {
        VAST_EMPTY_RESPONSE(1009), VAST_MEDIA_LOAD_TIMEOUT(402), VIDEO_PLAY_ERROR(400), UNKNOWN_ERROR(900);

        private final int number;

        AdErrorCode(int number) {
            this.number = number;
        }

        public int getErrorNumber() {
            return number;
        }
    }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }

    public int getErrorCodeNumber() {
        return errorCode.getErrorNumber();
    }

    @Override
    public String toString() {
        return "AdError [errorType: " + errorType + ", errorCode: " + errorCode + ", message: " + getMessage() + "]";
    }
}
