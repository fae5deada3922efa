/*
 * Shows recommended topics for a section in a list view whose height is capped by a value given at
 * construction. Each bind applies the cap and then the item's topics.
 */
package app.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.service.Section

/**
 * Holds a container that shows recommended topics.
 */
class RecommendedTopicsViewHolder(context: Context, parent: ViewGroup, private val maxHeight: Int) :
        PackageItemViewHolder(LayoutInflater.from(context).inflate(R.layout.follow_discovery_list, parent, false)) {

    /**
     * This cast throws unless the root of the inflated layout is a FollowDiscoveryListView.
     */
    private val listView: FollowDiscoveryListView = itemView as FollowDiscoveryListView
    private lateinit var recommendedTopicsItem: RecommendedTopicsItem

    override fun bind(packageItem: PackageItem, section: Section) {
        recommendedTopicsItem = packageItem as RecommendedTopicsItem
        listView.maxHeight = maxHeight
        listView.showTopics(section, recommendedTopicsItem.franchiseItem)
    }
}
