/*
 * Replacement for the maker's own bottom-sheet library (com.flipboard:bottomsheet-core), which this
 * project does not use even where it is served. Written from the app's calls: a layout that holds
 * the screen's content and shows a sheet view over it, dismissed by the user (a tap on the dimmed
 * content) or by the code, with its dismiss listeners.
 */
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
