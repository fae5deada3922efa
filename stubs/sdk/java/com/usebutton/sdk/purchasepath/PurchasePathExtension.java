/*
 * Stand-in for the Button SDK (com.usebutton:android-sdk). The SDK is not served here, and its
 * purchase paths come only from Button's servers. This stand-in keeps the user id it is given and
 * answers each purchase-path fetch with the path that a run or test hands to
 * Button.purchasePath().setAnswer(..), or with an error, so the app opens the link itself.
 */
package com.usebutton.sdk.purchasepath;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class PurchasePathExtension {
    /** Every request fetched, in order. */
    public final List<PurchasePathRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile Function<PurchasePathRequest, PurchasePath> answer;

    /** Sets what a fetch answers (null: the purchase path cannot be had, as without Button's servers). */
    public void setAnswer(Function<PurchasePathRequest, PurchasePath> answer) {
        this.answer = answer;
    }

    /** Answers on the main thread, as the SDK does. */
    public void fetch(PurchasePathRequest request, PurchasePathListener listener) {
        requests.add(request);
        Function<PurchasePathRequest, PurchasePath> current = answer;
        PurchasePath path = current == null ? null : current.apply(request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (path != null) {
                listener.onComplete(path, null);
            } else {
                listener.onComplete(null, new IllegalStateException("no purchase path for " + request.getUrl()));
            }
        });
    }
}
