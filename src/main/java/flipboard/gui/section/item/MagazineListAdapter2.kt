/*
 * Wraps a fixed list of feed items for a RecyclerView. Every holder is built against the one
 * section, and each position binds its item with the "magazine" label and false.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.service.Section
import app.cards.MagazineViewHolder

class MagazineListAdapter2(private val section: Section,
                           private val items: List<FeedItem>) : RecyclerView.Adapter<MagazineViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        // viewType is ignored, so every row gets the same kind of holder.
        return MagazineViewHolder.create(section, parent, true)
    }

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        holder.bind(items[position], "magazine", false)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
