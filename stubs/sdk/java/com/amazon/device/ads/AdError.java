/*
 * Stand-in for Amazon Publisher Services / TAM (com.amazon.android:aps-sdk). The SDK is not served
 * here, and its bids come only from Amazon's servers; this stand-in answers with the bids that a
 * run or test hands to StandInAps, and with no fill otherwise.
 */
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode {
        NO_FILL, NETWORK_ERROR, NETWORK_TIMEOUT, INTERNAL_ERROR, REQUEST_ERROR
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
