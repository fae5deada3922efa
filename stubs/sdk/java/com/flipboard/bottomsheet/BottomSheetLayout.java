/*
 * Replacement for the maker's own bottom-sheet library (com.flipboard:bottomsheet-core), which this
 * project does not use even where it is served. Written from the app's calls: a layout that holds
 * the screen's content and shows a sheet view over it, dismissed by the user (a tap on the dimmed
 * content) or by the code, with its dismiss listeners.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {
    public enum State {
        HIDDEN, PEEKED, EXPANDED
    }

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final View dimView;
    private View sheetView;
    private ViewTransformer viewTransformer;
    private OnSheetDismissedListener oneShotListener;
    private State state = State.HIDDEN;
    private float peekSheetTranslation = -1f;
    private boolean interceptContentTouch = true;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setOnClickListener(v -> {
            if (interceptContentTouch) dismissSheet();
        });
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null, null);
    }

    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        showWithSheetView(sheetView, viewTransformer, null);
    }

    /** A sheet already showing is replaced; its listeners hear it go. */
    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer, OnSheetDismissedListener onSheetDismissedListener) {
        if (state != State.HIDDEN) dismissSheet();
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        this.oneShotListener = onSheetDismissedListener;
        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                given != null ? given.height : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (dimView.getParent() == null) {
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        addView(sheetView, params);
        setState(State.PEEKED);
    }

    public void expandSheet() {
        if (state != State.HIDDEN) setState(State.EXPANDED);
    }

    public void peekSheet() {
        if (state != State.HIDDEN) setState(State.PEEKED);
    }

    public void dismissSheet() {
        if (state == State.HIDDEN || sheetView == null) return;
        View dismissed = sheetView;
        removeView(dismissed);
        removeView(dimView);
        sheetView = null;
        viewTransformer = null;
        setState(State.HIDDEN);
        OnSheetDismissedListener oneShot = oneShotListener;
        oneShotListener = null;
        if (oneShot != null) oneShot.onDismissed(this);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public State getState() {
        return state;
    }

    public View getSheetView() {
        return sheetView;
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        if (listener != null && !dismissedListeners.contains(listener)) dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    /** How far (px) the sheet comes up when peeked; by default half the layout's height. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        if (state != State.HIDDEN) applyTranslation();
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation >= 0f ? peekSheetTranslation : getHeight() / 2f;
    }

    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    private float maxTranslation() {
        return sheetView == null ? 0f : sheetView.getHeight();
    }

    private void setState(State state) {
        this.state = state;
        applyTranslation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (state != State.HIDDEN) applyTranslation();
    }

    /** The sheet sits at its peek height or fully up; the transformer and the dim follow it. */
    private void applyTranslation() {
        if (sheetView == null) return;
        float max = maxTranslation();
        float peek = Math.min(getPeekSheetTranslation(), max);
        float translation = state == State.EXPANDED || peek <= 0f ? max : peek;
        // The sheet jumps straight to its peeked or expanded position here, with no animation. The
        // stub also handles no drag gestures, so only calls from code and a tap on the dim change
        // the state. The library slides the sheet between states and lets the user drag it.
        sheetView.setTranslationY(max - translation);
        float dim;
        if (viewTransformer != null) {
            viewTransformer.transformView(translation, max, peek, this, sheetView);
            dim = viewTransformer.getDimAlpha(translation, max, peek, this, sheetView);
        } else {
            dim = BaseViewTransformer.MAX_DIM_ALPHA * (peek <= 0f ? 1f : Math.min(1f, translation / peek));
        }
        dimView.setAlpha(dim);
    }
}
