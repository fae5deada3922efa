/*
 * Shows a tappable see-more card that opens the section link of the franchise item bound last; the
 * label's text has its whitespace collapsed once, at construction.
 */
package app.cards

import ads.nativead.ActionHandler
import ads.nativead.collapseWhitespace
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.service.Section

/**
 * ViewHolder for the see more section.
 */
class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    SectionItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.see_more_layout, parent, false)) {

    private val seeMoreTextView = itemView.findViewById<TextView>(R.id.package_see_more_text)

    /**
     * Set in bind; a click before the first bind would throw UninitializedPropertyAccessException.
     */
    private lateinit var franchiseItem: FranchiseItem<FeedItem>

    init {
        itemView.setOnClickListener(this::onSeeMoreClicked)

        with(seeMoreTextView) {
            text = text.collapseWhitespace()
        }
    }

    private fun onSeeMoreClicked(view: View) {
        // Does nothing when the franchise item has no section link.
        franchiseItem.sectionLink?.let {
            actionHandler.openSectionLink(it)
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // Throws ClassCastException unless the item is a SeeMorePackageItem.
        val seeMoreCardItem = packageItem as SeeMorePackageItem
        franchiseItem = seeMoreCardItem.franchiseItem
    }
}
