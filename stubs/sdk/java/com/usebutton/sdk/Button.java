/*
 * Stand-in for the Button SDK (com.usebutton:android-sdk). The SDK is not served here, and its
 * purchase paths come only from Button's servers. This stand-in keeps the user id it is given and
 * answers each purchase-path fetch with the path that a run or test hands to
 * Button.purchasePath().setAnswer(..), or with an error, so the app opens the link itself.
 */
package com.usebutton.sdk;

import android.content.Context;

import com.usebutton.sdk.purchasepath.PurchasePathExtension;

public final class Button {
    private static final ButtonUser USER = new ButtonUser();
    private static final PurchasePathExtension PURCHASE_PATH = new PurchasePathExtension();
    private static volatile String applicationId;

    private Button() {
    }

    public static void configure(Context context, String applicationId) {
        Button.applicationId = applicationId;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static ButtonUser user() {
        return USER;
    }

    public static PurchasePathExtension purchasePath() {
        return PURCHASE_PATH;
    }

    /** Forgets the user's identifier, as at sign-out. */
    public static void clearAllData() {
        USER.setIdentifier(null);
    }
}
