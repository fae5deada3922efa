/*
 * Inflates a layout into a frame and switches between an empty-state text and a recycler wrapper,
 * so that only one of the two is visible.
 */
package flipboard.gui

import ai.IdRes
import ai.LayoutRes
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class EmptyListStateView(context: Context) : FrameLayout(context) {

    init {
        FrameLayout.inflate(context, LayoutRes.Z1, this)
    }

    /**
     * The init block is declared above this property, so it runs first and the inflated child
     * already exists when findViewById runs.
     */
    val activePageRecyclerViewWrapper: ActivePageRecyclerViewWrapper = findViewById(IdRes.T3)

    private val emptyStateView: TextView = findViewById(IdRes.S3)

    fun showEmptyState(showEmpty: Boolean) {
        emptyStateView.visibility = if (showEmpty) View.VISIBLE else View.GONE
        activePageRecyclerViewWrapper.visibility = if (showEmpty) View.GONE else View.VISIBLE
    }
}
