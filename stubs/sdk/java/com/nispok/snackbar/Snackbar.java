/*
 * Stand-in for the old Snackbar library (com.nispok:snackbar:2.11.0). The served artifact is built
 * on the pre-AndroidX support library (android.support.v4, recyclerview-v7 22), which this AndroidX
 * build does not carry; bringing it in would also bring a second copy of the AndroidX resources.
 * This stand-in is a small bar of its own with the members the app calls.
 */
package com.nispok.snackbar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

/** A bar at the bottom of the screen with a message and an optional action. */
public class Snackbar extends LinearLayout {
    public enum SnackbarDuration {
        LENGTH_SHORT(2000), LENGTH_LONG(3500), LENGTH_INDEFINITE(-1);

        private final long duration;

        SnackbarDuration(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }
    }

    private final TextView textView;
    private final TextView actionView;
    private long duration = SnackbarDuration.LENGTH_LONG.getDuration();
    private ActionClickListener actionClickListener;
    private EventListener eventListener;
    private boolean dismissOnActionClicked = true;
    private boolean swipeToDismiss = true;
    private boolean showing;
    private boolean dismissed;
    private float downX;
    private final Runnable dismissRunnable = this::dismiss;

    protected Snackbar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackgroundColor(0xff323232);
        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        actionView = new TextView(context);
        actionView.setVisibility(GONE);
        actionView.setPadding(padding, 0, 0, 0);
        actionView.setOnClickListener(v -> {
            if (actionClickListener != null && !dismissed) actionClickListener.onActionClicked(this);
            if (dismissOnActionClicked) dismiss();
        });
        addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(CharSequence text) {
        textView.setText(text);
        return this;
    }

    public Snackbar text(int resId) {
        return text(getContext().getText(resId));
    }

    public Snackbar color(int color) {
        setBackgroundColor(color);
        return this;
    }

    public Snackbar colorResource(int resId) {
        return color(getContext().getColor(resId));
    }

    public Snackbar textColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public Snackbar textColorResource(int resId) {
        return textColor(getContext().getColor(resId));
    }

    public Snackbar textTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
        return this;
    }

    public Snackbar actionLabel(CharSequence label) {
        actionView.setText(label);
        actionView.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        return this;
    }

    public Snackbar actionLabel(int resId) {
        return actionLabel(getContext().getText(resId));
    }

    public Snackbar actionColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    public Snackbar actionColorResource(int resId) {
        return actionColor(getContext().getColor(resId));
    }

    public Snackbar actionLabelTypeface(Typeface typeface) {
        actionView.setTypeface(typeface);
        return this;
    }

    public Snackbar actionListener(ActionClickListener listener) {
        actionClickListener = listener;
        return this;
    }

    public Snackbar dismissOnActionClicked(boolean dismiss) {
        dismissOnActionClicked = dismiss;
        return this;
    }

    public Snackbar eventListener(EventListener listener) {
        eventListener = listener;
        return this;
    }

    public Snackbar duration(SnackbarDuration duration) {
        this.duration = duration.getDuration();
        return this;
    }

    public Snackbar duration(long durationMs) {
        this.duration = durationMs;
        return this;
    }

    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
        return this;
    }

    /** The bar goes away when the list scrolls. */
    public Snackbar attachToAbsListView(AbsListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE && showing) dismiss();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public CharSequence getActionLabel() {
        return actionView.getText();
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * The bar is added at once, without the library's slide-in animation. onShown is posted to the
     * next frame instead of waiting for an animation to end, and the auto-dismiss timer starts
     * there too, so a duration of zero or less (LENGTH_INDEFINITE is -1) keeps the bar up.
     */
    void showIn(ViewGroup parent, boolean byReplace) {
        if (eventListener != null) {
            if (byReplace) eventListener.onShowByReplace(this); else eventListener.onShow(this);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        parent.addView(this, params);
        showing = true;
        post(() -> {
            if (eventListener != null && !dismissed) eventListener.onShown(this);
            if (duration > 0 && !dismissed) postDelayed(dismissRunnable, duration);
        });
    }

    public void dismiss() {
        finish(false);
    }

    public void dismissByReplace() {
        finish(true);
    }

    /**
     * Removal is immediate, with no slide-out animation as in the library, so onDismiss and
     * onDismissed both run within this call.
     */
    private void finish(boolean byReplace) {
        if (dismissed) return;
        dismissed = true;
        removeCallbacks(dismissRunnable);
        if (eventListener != null) {
            if (byReplace) eventListener.onDismissByReplace(this); else eventListener.onDismiss(this);
        }
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        showing = false;
        if (eventListener != null) eventListener.onDismissed(this);
    }

    /**
     * Swipe-to-dismiss here is only a horizontal drag of more than a third of the bar's width
     * between down and up. The bar does not follow the finger or fling away as with the library's
     * swipe handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeToDismiss) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getRawX() - downX) > getWidth() / 3f) {
            dismiss();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
