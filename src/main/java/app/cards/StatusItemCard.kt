/*
 * Card for a status post that, when it embeds another item, is backed by that item rather than by
 * the status itself. Its view type is computed by the companion's viewTypeFor from the size and
 * the embedded item before the superclass is built. Its display fields are copied once from the
 * status.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class StatusItemCard(val statusItem: StatusItem<FeedItem>,
                              embeddedItem: ValidItem<FeedItem>?,
                              size: ValidItem.Size,
                              private val position: Int?,
                              inGroup: Boolean)
    : BaseItemCard<ValidItem<FeedItem>>(viewTypeFor(size, embeddedItem), embeddedItem ?: statusItem, inGroup) {
    val embeddedItem: PackageItemInfo? = embeddedItem?.let(::PackageItemInfo)
    /**
     * Position 3 becomes "3."; a null position gives null, which hides the number view.
     */
    val numberText: String? = position?.run {
        "$this."
    }
    val text: String? = statusItem.text
    val sectionLinks: List<ValidSectionLink> = statusItem.sectionLinks

    companion object ViewTypeResolver {
        fun viewTypeFor(size: ValidItem.Size, item: ValidItem<FeedItem>?): ViewType {
            // An Undefined size falls back to the adapter's default size. A section link item gets
            // the section type whatever the size, Small gets the small type, and every other case
            // gets medium.
            val s = if (size === ValidItem.Size.Undefined) SectionFeedAdapter.defaultSize else size
            return when {
                item is SectionLinkItem -> ViewType.ITEM_STATUS_SECTION
                s == ValidItem.Size.Small -> ViewType.ITEM_STATUS_SMALL
                else -> ViewType.ITEM_STATUS_MEDIUM
            }
        }
    }
}
