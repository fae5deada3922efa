package flipboard.gui.section

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.item.ItemCardView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The cards of a "similar stories" carousel: an [ItemCardView] per story, which opens the story
 * when tapped and offers the item menu from its partner button.
 */
class SimilarItemsAdapter(
    private val context: Context,
    private val section: Section,
    private val items: List<FeedItem>
) : RecyclerView.Adapter<SimilarItemsAdapter.Holder>() {

    class Holder(val card: ItemCardView) : RecyclerView.ViewHolder(card)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val width = (260 * context.resources.displayMetrics.density).toInt()
        val card = ItemCardView(context).apply {
            layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
            setFrom(NAV_FROM)
        }
        return Holder(card)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.card.bind(section, items[position])
    }

    companion object {
        const val NAV_FROM = "story_roundup"
    }
}
