/*
 * Shows a franchise carousel with a title, a description and a horizontal list of linked items.
 * bind stores the section and item list that the inner adapter reads. It then sets the adapter's
 * compact flag and refreshes the list. The adapter reads lateinit fields, so bind must run before
 * the list lays out items.
 */
package app.cards

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import ads.nativead.ActionHandler
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.Section
import extensions.setTextOrGone as setTextOrHide

class FranchiseCarouselViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : SectionItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
                R.layout.item_franchise_carousel_gateway, parent, false)) {

    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>
    private lateinit var section: Section
    private val titleView = itemView.findViewById<TextView>(R.id.franchise_carousel_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.franchise_carousel_description)
    private val itemList = itemView.findViewById<RecyclerView>(R.id.franchise_carousel_item_list)
    private val adapter = CarouselAdapter()
    /**
     * Resolved on first use by the item decoration and then reused for every offset.
     */
    private val itemSpacingLazy by lazy { itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_small) }

    inner class CarouselAdapter : RecyclerView.Adapter<MagazineViewHolder>() {

        private var compact: Boolean = false

        override fun getItemCount(): Int {
            return sectionLinkItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
            // Each holder is built with the section stored by the most recent bind.
            return MagazineViewHolder.create(section, parent)
        }

        override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
            holder.bind(sectionLinkItems[position], actionHandler, compact, "ngl_carousel")
        }

        fun setCompact(compact: Boolean) {
            this.compact = compact
        }
    }

    init {
        itemList.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@FranchiseCarouselViewHolder.adapter
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // The first item gets left spacing and every item gets right spacing. With 8px
                    // spacing and three items, that gives 8px at the start, 8px between items and
                    // 8px at the end.
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.left = itemSpacingLazy
                    }
                    outRect.right = itemSpacingLazy
                }
            })
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        this.section = section
        val item = packageItem as FranchiseCarouselItem
        titleView.setTextOrHide(item.title)
        descriptionView.setTextOrHide(item.text)
        // packageItem is cast both here and above, so it must be a FranchiseCarouselItem and an
        // ItemListSource, or bind throws ClassCastException.
        sectionLinkItems = (packageItem as ItemListSource).items
        // The flag covers the whole list: one profile or topic link among five magazines makes all
        // six items compact.
        val hasProfileOrTopic = sectionLinkItems.any { it is SectionLinkItem<*> && (it.feedType == "profile" || it.feedType == "topic") }
        adapter.setCompact(hasProfileOrTopic)
        adapter.notifyDataSetChanged()
    }
}
