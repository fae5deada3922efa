/*
 * Flattens the three magazine lists into one ordered item list and shows it as a three-column grid
 * of GridTileHolder tiles. setMagazines rebuilds the list and redraws the grid. Clicks reach the
 * listener set through setOnItemClickListener; it is read at tap time, so it may be set before or
 * after the data arrives.
 */
package grid

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * The grid of the user's magazines on the profile: own magazines, then (with
 * [showContributions]) the ones the user contributes to, then (with [showSmartMagazines]) the
 * smart magazines. [onSmartMagazineCount] receives how many smart magazines are shown.
 */
class MagazineGridPresenter(
    private val recyclerView: RecyclerView,
    private val showContributions: Boolean,
    private val showSmartMagazines: Boolean,
    private val onSmartMagazineCount: (Int) -> Unit,
) {
    fun interface OnItemClickListener {
        fun onItemClick(item: MagazineGridItem)
    }

    /**
     * Replaced as a whole by setMagazines and never changed in place.
     */
    private var items: List<MagazineGridItem> = emptyList()
    private var listener: OnItemClickListener? = null

    private val adapter = object : RecyclerView.Adapter<GridTileHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GridTileHolder(parent.context)

        override fun onBindViewHolder(holder: GridTileHolder, position: Int) {
            val item = items[position]
            val context = holder.itemView.context
            when (item) {
                is MagazineGridItem.Magazine -> holder.bind(
                    item.title,
                    if (item.isContribution) context.getString(R.string.magazine_grid_contributor) else null,
                    item.magazine.image,
                    item.magazine.imageURL,
                )
                is MagazineGridItem.SmartMagazine -> holder.bind(
                    item.title,
                    context.getString(R.string.magazine_grid_smart_magazine),
                    item.section.image,
                    item.section.imageURL,
                )
            }
            // Captures this position's item; if no listener is set yet, the tap does nothing.
            holder.itemView.setOnClickListener { listener?.onItemClick(item) }
        }
    }

    init {
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, COLUMNS)
        recyclerView.adapter = adapter
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setMagazines(magazines: List<Magazine>, contributions: List<Magazine>, smartMagazines: List<TocSection>) {
        // With smart magazines turned off, the count reported below is 0 even when some were
        // passed.
        val shownSmart = if (showSmartMagazines) smartMagazines else emptyList()
        // The order is fixed: for example, 2 own magazines, 1 contribution and 3 smart magazines
        // fill positions 0–1, 2 and 3–5.
        items = magazines.map { MagazineGridItem.Magazine(it, false) } +
            (if (showContributions) contributions.map { MagazineGridItem.Magazine(it, true) } else emptyList()) +
            shownSmart.map { MagazineGridItem.SmartMagazine(it) }
        // The whole grid redraws because the new list may differ anywhere.
        adapter.notifyDataSetChanged()
        onSmartMagazineCount(shownSmart.size)
    }

    /** Scrolls to the magazine with remote id [magazineId], if it is in the grid. */
    fun scrollToMagazine(magazineId: String) {
        // Checks both kinds of item by remote id and takes the first match.
        val index = items.indexOfFirst {
            (it is MagazineGridItem.Magazine && it.magazine.remoteid == magazineId) ||
                (it is MagazineGridItem.SmartMagazine && it.section.remoteid == magazineId)
        }
        if (index >= 0) recyclerView.scrollToPosition(index)
    }

    /** Redraws the grid from the top. */
    fun refresh() {
        adapter.notifyDataSetChanged()
        // Resets the position even when the data is unchanged.
        recyclerView.scrollToPosition(0)
    }

    private companion object {
        const val COLUMNS = 3
    }
}
