/*
 * Represents the see-more row of a franchise group, always reporting itself as grouped and keeping
 * its own selection flag.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class SeeMorePackageItem(val franchiseItem: FranchiseItem<FeedItem>) :
        BasePackageItem(SectionFeedAdapter.Companion.ViewType.SEE_MORE, false, true, true),
        GroupedItem, Selectable {

    override fun isInGroup(): Boolean = true

    private var selected = false
    override fun isSelected() = selected

    override fun setSelected(selected: Boolean) { this.selected = selected }

}
