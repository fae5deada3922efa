/*
 * Stand-in for the old Snackbar library (com.nispok:snackbar:2.11.0). The served artifact is built
 * on the pre-AndroidX support library (android.support.v4, recyclerview-v7 22), which this AndroidX
 * build does not carry; bringing it in would also bring a second copy of the AndroidX resources.
 * This stand-in is a small bar of its own with the members the app calls.
 */
package com.nispok.snackbar;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/** Shows one bar at a time: a new bar replaces the one on screen. */
public class SnackbarManager {
    private static WeakReference<Snackbar> current = new WeakReference<>(null);

    public static void show(Snackbar snackbar) {
        show(snackbar, (Activity) snackbar.getContext());
    }

    public static void show(Snackbar snackbar, Activity activity) {
        show(snackbar, (ViewGroup) activity.findViewById(android.R.id.content));
    }

    public static void show(Snackbar snackbar, ViewGroup parent) {
        Snackbar shown = current.get();
        boolean replacing = shown != null && shown.isShowing() && !shown.isDismissed();
        if (replacing) shown.dismissByReplace();
        current = new WeakReference<>(snackbar);
        snackbar.showIn(parent, replacing);
    }

    public static void dismiss() {
        Snackbar shown = current.get();
        if (shown != null) shown.dismiss();
    }

    public static Snackbar getCurrentSnackbar() {
        return current.get();
    }
}
