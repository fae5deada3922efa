/*
 * Shows the footer at the end of a section feed, with a title, a description, and either a large
 * or a small share button. Both buttons get their click listeners once, at construction, and each
 * one only logs the same tracking event. bind then picks one of three arrangements from the
 * section and the item.
 */
package app.cards

import ads.nativead.ActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.service.Section

/**
 * Holds a container that shows share action options for a section
 */
class EndOfFeedViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
        PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_actions, parent, false)) {

    private val footerTitle: TextView = itemView.findViewById(R.id.package_actions_footer_title)
    private val footerDescription: TextView = itemView.findViewById(R.id.package_actions_footer_description)
    private val largeShareButton: IconButton = itemView.findViewById(R.id.package_actions_large_share_button)
    private val smallShareButton: IconButton = itemView.findViewById(R.id.package_actions_small_share_button)

    init {
        smallShareButton.setOnClickListener { actionHandler.trackEvent("layout_end_of_feed") }
        largeShareButton.setOnClickListener { actionHandler.trackEvent("layout_end_of_feed") }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        // Checked first, so a section covered by the discover feed shows its message even when the
        // item is an ActionsItem with actions enabled.
        if (section.isCoveredByDiscoverFeed()) {
            footerTitle.text = context.getString(R.string.section_covered_by_discover_feed_title)
            footerDescription.text = context.getString(R.string.section_covered_by_discover_feed_description)
            footerTitle.visibility = View.VISIBLE
            footerDescription.visibility = View.VISIBLE
            largeShareButton.visibility = View.GONE
            smallShareButton.visibility = View.VISIBLE
        } else if (packageItem is ActionsItem && packageItem.actionsEnabled) {
            // When actions are enabled, only the follow hint shows, next to the small share
            // button.
            footerTitle.visibility = View.GONE
            footerDescription.text = context.getString(R.string.follow_view_topic_hint)
            footerDescription.visibility = View.VISIBLE
            largeShareButton.visibility = View.GONE
            smallShareButton.visibility = View.VISIBLE
        } else {
            // This is the fallback for any other item: no text shows, only the large share button.
            largeShareButton.visibility = View.VISIBLE
            smallShareButton.visibility = View.GONE
            footerTitle.visibility = View.GONE
            footerDescription.visibility = View.GONE
        }
    }
}
