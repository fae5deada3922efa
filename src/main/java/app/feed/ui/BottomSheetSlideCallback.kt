/*
 * Supplies a bottom-sheet view transformer whose transformView override is empty, so sliding the
 * sheet applies no transformation to the sheet view.
 */
package app.feed.ui

import android.view.View

import com.flipboard.bottomsheet.BottomSheetLayout

import com.flipboard.bottomsheet.BaseViewTransformer

class BottomSheetSlideCallback : BaseViewTransformer() {
    override fun transformView(
        translation: Float,
        maxTranslation: Float,
        peekTranslation: Float,
        bottomSheetLayout: BottomSheetLayout,
        sheet: View
    ) {
        // Override callback to do nothing.
    }
}
