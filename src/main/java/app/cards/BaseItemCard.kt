/*
 * Base card that wraps one feed item for the package feed. It passes true for both trailing flags
 * of BasePackageItem and keeps a selection flag that setSelected writes and isSelected reads.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.ValidItem

abstract class BaseItemCard<out T: ValidItem<FeedItem>>(viewType: ViewType,
                                                        val item: T,
                                                        private val inGroup: Boolean,
                                                        fullWidth: Boolean = false)
    : BasePackageItem(viewType, fullWidth, true, true), GroupedItem, SelectableCard {

    /**
     * Starts unselected, and only setSelected changes it.
     */
    private var selected = false
    override fun isInGroup(): Boolean = inGroup

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean = selected
}
