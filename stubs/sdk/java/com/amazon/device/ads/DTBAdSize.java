/*
 * Stand-in for Amazon Publisher Services / TAM (com.amazon.android:aps-sdk). The SDK is not served
 * here, and its bids come only from Amazon's servers; this stand-in answers with the bids that a
 * run or test hands to StandInAps, and with no fill otherwise.
 */
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSlotUUID() {
        return slotUUID;
    }
}
