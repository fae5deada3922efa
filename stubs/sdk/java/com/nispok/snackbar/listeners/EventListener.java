/*
 * Stand-in for the old Snackbar library (com.nispok:snackbar:2.11.0). The served artifact is built
 * on the pre-AndroidX support library (android.support.v4, recyclerview-v7 22), which this AndroidX
 * build does not carry; bringing it in would also bring a second copy of the AndroidX resources.
 * This stand-in is a small bar of its own with the members the app calls.
 */
package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

public interface EventListener {
    void onShow(Snackbar snackbar);

    void onShowByReplace(Snackbar snackbar);

    void onShown(Snackbar snackbar);

    void onDismiss(Snackbar snackbar);

    void onDismissByReplace(Snackbar snackbar);

    void onDismissed(Snackbar snackbar);
}
