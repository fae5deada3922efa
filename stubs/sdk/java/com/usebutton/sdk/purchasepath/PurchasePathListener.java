/*
 * Stand-in for the Button SDK (com.usebutton:android-sdk). The SDK is not served here, and its
 * purchase paths come only from Button's servers. This stand-in keeps the user id it is given and
 * answers each purchase-path fetch with the path that a run or test hands to
 * Button.purchasePath().setAnswer(..), or with an error, so the app opens the link itself.
 */
package com.usebutton.sdk.purchasepath;

public interface PurchasePathListener {
    void onComplete(PurchasePath purchasePath, Throwable throwable);
}
