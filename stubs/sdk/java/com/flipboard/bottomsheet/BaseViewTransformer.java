/*
 * Replacement for the maker's own bottom-sheet library (com.flipboard:bottomsheet-core), which this
 * project does not use even where it is served. Written from the app's calls: a layout that holds
 * the screen's content and shows a sheet view over it, dismissed by the user (a tap on the dimmed
 * content) or by the code, with its dismiss listeners.
 */
package com.flipboard.bottomsheet;

import android.view.View;

/** A transformer whose dim grows with the sheet, up to {@link #MAX_DIM_ALPHA} once it is peeked. */
public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        if (peekedTranslation <= 0f) return MAX_DIM_ALPHA;
        return MAX_DIM_ALPHA * Math.min(1f, translation / peekedTranslation);
    }
}
