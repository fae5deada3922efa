/*
 * Replacement for the maker's own bottom-sheet library (com.flipboard:bottomsheet-core), which this
 * project does not use even where it is served. Written from the app's calls: a layout that holds
 * the screen's content and shows a sheet view over it, dismissed by the user (a tap on the dimmed
 * content) or by the code, with its dismiss listeners.
 */
package com.flipboard.bottomsheet;

import android.view.View;

/** Moves or changes the sheet view as it slides; translation runs from 0 (hidden) to maxTranslation. */
public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
