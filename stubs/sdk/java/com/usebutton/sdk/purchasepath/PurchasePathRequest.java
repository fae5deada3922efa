/*
 * Stand-in for the Button SDK (com.usebutton:android-sdk). The SDK is not served here, and its
 * purchase paths come only from Button's servers. This stand-in keeps the user id it is given and
 * answers each purchase-path fetch with the path that a run or test hands to
 * Button.purchasePath().setAnswer(..), or with an error, so the app opens the link itself.
 */
package com.usebutton.sdk.purchasepath;

public final class PurchasePathRequest {
    private final String url;
    private String pubRef;

    public PurchasePathRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getPubRef() {
        return pubRef;
    }

    public void setPubRef(String pubRef) {
        this.pubRef = pubRef;
    }
}
