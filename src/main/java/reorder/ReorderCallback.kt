/*
 * Drag and swipe reordering of RecyclerView rows for an ItemTouchHelper. The helper asks
 * getMovementFlags whether a row may move, calls onMove for each step of a drag, and calls
 * clearView when the row is let go. onSelectedChanged records where a drag began and which holder
 * it was, and clearView compares that with the final position so onMoveCompleted runs once per
 * drop. A swipe skips that state and reports a move to the last row directly from onSwiped.
 */
package reorder

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a vertical list: a long press picks up a row the adapter allows to move,
 * the adapter moves it while dragging, and is told once the drop is final. With [swipeEnabled]
 * rows can also be swiped away sideways, which the adapter treats as a move to the end.
 */
class ReorderCallback(
    private val adapter: ReorderAdapter,
    private val layoutManager: LinearLayoutManager,
    private val swipeEnabled: Boolean,
) : ItemTouchHelper.Callback() {

    /**
     * isReorderable gates both picking a row up and dropping onto one; onItemMove runs for every
     * step, onMoveCompleted once per drop or swipe.
     */
    interface ReorderAdapter {
        fun isReorderable(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)
        fun onSelectedChanged(position: Int)
        fun onMoveCompleted(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder)
    }

    /**
     * Position at pickup, or NO_POSITION while no drag is under way.
     */
    private var dragFrom = RecyclerView.NO_POSITION
    private var dragged: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!adapter.isReorderable(viewHolder)) return 0
        // Drags run along the list's axis: UP and DOWN for a vertical list, START and END
        // otherwise.
        val dragFlags = if (layoutManager.orientation == RecyclerView.VERTICAL) ItemTouchHelper.UP or ItemTouchHelper.DOWN else ItemTouchHelper.START or ItemTouchHelper.END
        val swipeFlags = if (swipeEnabled) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        adapter.isReorderable(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (!adapter.isReorderable(target)) return false
        // The adapter must move the item in its data at once, so the holder's
        // bindingAdapterPosition follows the drag; clearView reads the final position from it.
        adapter.onItemMove(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val from = viewHolder.bindingAdapterPosition
        val last = (viewHolder.bindingAdapter?.itemCount ?: 0) - 1
        // A holder without a position or an empty adapter does nothing; with 5 items last is 4.
        if (from == RecyclerView.NO_POSITION || last < 0) return
        // The last row's holder if it is laid out, otherwise the swiped holder stands in for both
        // ends.
        val lastHolder = layoutManager.findViewByPosition(last)?.let { (it.parent as? RecyclerView)?.getChildViewHolder(it) } ?: viewHolder
        adapter.onItemMove(viewHolder, lastHolder)
        adapter.onMoveCompleted(from, viewHolder, last, lastHolder)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only a drag start is recorded; after a swipe dragFrom stays NO_POSITION, so clearView
        // does not report it a second time.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFrom = viewHolder.bindingAdapterPosition
            dragged = viewHolder
            adapter.onSelectedChanged(dragFrom)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val from = dragFrom
        val to = viewHolder.bindingAdapterPosition
        dragFrom = RecyclerView.NO_POSITION
        // Example: picked up at 2 and dropped at 5 reports (2, 5); dropped back at 2 reports
        // nothing.
        if (dragged === viewHolder && from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to) {
            adapter.onMoveCompleted(from, viewHolder, to, viewHolder)
        }
        dragged = null
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = swipeEnabled
}
