/*
 * Pages ViewHistoryEntity rows into a RecyclerView. Each holder is inflated from one item layout
 * and gets the shared action handler and section. Binding skips null positions, and
 * getVisibleItems reads the current snapshot using the layout manager's visible range.
 */
package app.viewhistory

import ads.nativead.ActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.R
import flipboard.service.Section

class ViewHistoryAdapter(
    private val actionHandler: ActionHandler, private val layoutManager: LinearLayoutManager,
    private val section: Section
) : PagingDataAdapter<ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.itemCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.view_history_item_tiny, parent, false)
        return ViewHistoryViewHolder(itemView, actionHandler, section)
    }

    /** Returns the list of visible View History Items. Pass in padding to include some items outside of what is strictly visible. */
    fun getVisibleItems(offset: Int = 0): List<ViewHistoryEntity> {
        val itemCount = getItemCount()
        // coerceIn(0, itemCount - 1) throws on the empty range 0..-1, so an empty adapter must
        // return here first.
        if (itemCount == 0) return emptyList()
        // The offset widens the range on both sides, clamped to valid positions. With 10 items,
        // first visible 0, last visible 4 and offset 2, begin goes from -2 to 0 and end from 6 to
        // 6. When nothing is laid out, the position is -1 and also clamps to 0.
        val begin = (layoutManager.findFirstVisibleItemPosition() - offset).coerceIn(0, itemCount - 1)
        val end = (layoutManager.findLastVisibleItemPosition() + offset).coerceIn(0, itemCount - 1)
        // subList's end is exclusive, so end + 1 keeps the last visible item.
        return snapshot().items.subList(begin, end + 1)
    }

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        val item = getItem(position)
        // getItem returns null for a placeholder, and such positions are left unbound.
        if (item != null) {
            (holder as ViewHistoryViewHolder).bind(item)
        }
    }
}
