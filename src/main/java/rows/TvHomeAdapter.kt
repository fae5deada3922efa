/*
 * Shows TvHomeItem rows, picking each row's holder class from its view type and giving every
 * holder the same event handler for section taps.
 */
package rows

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.ValidSectionLink
import flipboard.tv.TvHomeData

/** The rows of the TV home; taps on sections go to the [EventHandler]. */
class TvHomeAdapter(private val eventHandler: EventHandler) : RecyclerView.Adapter<TvHomeViewHolder>() {

    interface EventHandler {
        fun onSectionLinkClicked(sectionLink: ValidSectionLink)
    }

    private var items: List<TvHomeItem> = emptyList()

    fun setItems(newItems: List<TvHomeItem>) {
        // The whole list is replaced and every row rebound; no diff is computed.
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The enum ordinal is the view type, with a null viewType counted as SECTION_ROW;
     * onCreateViewHolder turns it back through values(), so both depend on the enum's order.
     */
    override fun getItemViewType(position: Int): Int =
        (items[position].viewType ?: TvHomeData.Item.ViewType.SECTION_ROW).ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TvHomeViewHolder =
        when (TvHomeData.Item.ViewType.values()[viewType]) {
            TvHomeData.Item.ViewType.SECTION_ROW -> SectionRowViewHolder(parent, eventHandler)
            TvHomeData.Item.ViewType.SECTION_GRID_ROW -> SectionGridRowViewHolder(parent, eventHandler)
            TvHomeData.Item.ViewType.PUBLISHER_GRID_ROW -> PublisherGridRowViewHolder(parent, eventHandler)
        }

    override fun onBindViewHolder(holder: TvHomeViewHolder, position: Int) = holder.bind(items[position])
}
