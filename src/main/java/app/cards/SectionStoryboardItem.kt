package app.cards

import ads.nativead.formatHeadline
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionLinkItem

class SectionStoryboardItem(
    item: SectionLinkItem<FeedItem>,
    shouldShowImage: Boolean,
) : BaseItemCard<SectionLinkItem<FeedItem>>(
    ViewType.ITEM_SECTION_STORYBOARD,
    item,
    shouldShowImage,
    false,
) {

    /** Tile image of the item's section, if any. */
    val tileImage: Image?

    /** The item this one refers to, or the item itself. */
    val referredItem: FeedItem

    init {
        item.image
        if (item.feedType == "topic") {
            item.title.formatHeadline()
        } else {
            item.title
        }
        item.authorDisplayName
        item.authorImage
        // Null when the legacy item has no section.
        tileImage = item.legacyItem.section?.tileImage
        // Falls back to the item itself when it refers to nothing.
        referredItem = item.legacyItem.refersTo ?: item.legacyItem
    }
}
