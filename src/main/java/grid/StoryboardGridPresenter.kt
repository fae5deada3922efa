/*
 * Shows a list of TocSection tiles as a two-column grid, with a centered message drawn over it
 * while the list is empty. The caller places `view` in its layout and passes content through
 * setStoryboards. That call replaces the list, rebinds every tile and updates the message. Tapping
 * a tile passes that tile's section to onClick.
 */
package grid

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.TocSection

/** The grid of the user's storyboards on the profile; a tap goes to [onClick]. */
class StoryboardGridPresenter(context: Context, private val onClick: (TocSection) -> Unit) {
    private var storyboards: List<TocSection> = emptyList()
    private val recyclerView = RecyclerView(context)
    private val emptyView = TextView(context).apply {
        setText(R.string.storyboard_grid_empty)
        gravity = Gravity.CENTER
    }

    val view: View = FrameLayout(context).apply {
        addView(recyclerView)
        // The empty message is added last, so the FrameLayout draws it on top of the grid.
        addView(emptyView)
    }

    private val adapter = object : RecyclerView.Adapter<GridTileHolder>() {
        // The adapter reads storyboards on every call, so any change to that field must be
        // followed by notifyDataSetChanged.
        override fun getItemCount(): Int = storyboards.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GridTileHolder(parent.context)

        override fun onBindViewHolder(holder: GridTileHolder, position: Int) {
            val section = storyboards[position]
            holder.bind(section.title, section.description, section.image, section.imageURL)
            // The listener is set again on every bind, so a recycled holder never reports the
            // section it showed before.
            holder.itemView.setOnClickListener { onClick(section) }
        }
    }

    init {
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter
        // The list starts empty, so the message is visible until the first setStoryboards.
        updateEmptyState()
    }

    fun setStoryboards(sections: List<TocSection>) {
        storyboards = sections
        adapter.notifyDataSetChanged()
        updateEmptyState()
    }

    /** Redraws the grid from the top. */
    fun refresh() {
        adapter.notifyDataSetChanged()
        // Keeps the current list and empty state; only rebinds and jumps back to the first tile.
        recyclerView.scrollToPosition(0)
    }

    private fun updateEmptyState() {
        emptyView.visibility = if (storyboards.isEmpty()) View.VISIBLE else View.GONE
    }
}
