/*
 * Gives grid items horizontal offsets that split each gap so all columns stay equally wide, plus
 * top spacing below the first row, with both gaps defaulting to 2 dp.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import utils.DimensionUtils

class GridSpacingDecoration(
    context: Context,
    private val spanCount: Int,
    private val spacingHorizontal: Int = DimensionUtils.dpToPx(context, 2f),
    private val spacingVertical: Int = DimensionUtils.dpToPx(context, 2f)
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Items without an adapter position, and non-grid layout managers, leave outRect
        // unchanged.
        val position = parent.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION } ?: return
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
        val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
        val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
        // Split the horizontal spacing across columns so every column keeps the same width
        val left = spanIndex % spanCount
        val right = (spanIndex + spanSize - 1) % spanCount
        val leftOffset = spacingHorizontal * left / spanCount
        val rightOffset = spacingHorizontal - spacingHorizontal * (right + 1) / spanCount
        // Offsets are computed left to right, so RTL swaps them.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = rightOffset
            outRect.right = leftOffset
        } else {
            outRect.left = leftOffset
            outRect.right = rightOffset
        }
        // With single-span items the first row has position equal to spanIndex, so only later rows
        // get top spacing.
        if (position > spanIndex) {
            outRect.top = spacingVertical
        }
    }
}
