/*
 * Stand-in for the Button SDK (com.usebutton:android-sdk). The SDK is not served here, and its
 * purchase paths come only from Button's servers. This stand-in keeps the user id it is given and
 * answers each purchase-path fetch with the path that a run or test hands to
 * Button.purchasePath().setAnswer(..), or with an error, so the app opens the link itself.
 */
package com.usebutton.sdk.purchasepath;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** A link that opens the merchant's page (the browser takes it, as Button's own browser would). */
public final class PurchasePath {
    private final String url;

    public PurchasePath(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void start(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
