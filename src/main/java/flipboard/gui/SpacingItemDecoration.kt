/*
 * Adds horizontal spacing around RecyclerView items so each outer edge gets the full space and
 * each gap between neighbours also adds up to it.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(space: Int) : RecyclerView.ItemDecoration() {
    /**
     * Odd spaces round down: a space of 7 gives 3, so edges and gaps come out as 6.
     */
    private val halfSpace = space / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        val itemPosition = parent.getChildAdapterPosition(view)
        when (itemPosition) {
            // With a single item, only this branch runs, so it takes both outer edges.
            0 -> outRect.set(halfSpace * 2, 0, if (adapter.itemCount == 1) halfSpace * 2 else halfSpace, 0)
            adapter.itemCount - 1 -> outRect.set(halfSpace, 0, halfSpace * 2, 0)
            else -> outRect.set(halfSpace, 0, halfSpace, 0)
        }
    }
}
