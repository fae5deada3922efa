package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Views whose adapter position is below minPosition get spacing above them. All other views get zero, which
 * clears offsets on recycled views.
 */
class TopSpacingDecoration(private val minPosition: Int, private val spacing: Int): RecyclerView.ItemDecoration() {
	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		val padding = if (parent.getChildAdapterPosition(view) < minPosition) spacing else 0
		outRect.set(0, padding, 0, 0)
	}
}
