/*
 * Stands in for a card the user hid. It copies the original card's full-bleed, compact and
 * full-span flags, and keeps that card and its position for callers. Selection is a plain flag
 * that only setSelected changes.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.ValidItem
import res.StringRes

/**
 * Skips rendering the item within the [originalItem] ui
 */
class HiddenItem(
    originalItem: BaseItemCard<out ValidItem<FeedItem>>,
    val position: Int,
) : BasePackageItem(ViewType.HIDDEN_ITEM, originalItem.isFullBleed, originalItem.isCompact, originalItem.isFullSpan), SelectableCard, GroupedItem {
    private var selected = false

    @Suppress("UNCHECKED_CAST")
    val originalItem: BaseItemCard<ValidItem<FeedItem>> = originalItem as BaseItemCard<ValidItem<FeedItem>>

    /**
     * Read once at construction; later changes to the original card's grouping are not reflected.
     */
    private val inGroup: Boolean = originalItem.isInGroup()

    /** The text shown in place of the hidden card. */
    val messageResId: Int = StringRes.hidden_item_text

    override fun setSelected(value: Boolean) {
        selected = value
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun isInGroup(): Boolean {
        return inGroup
    }
}
