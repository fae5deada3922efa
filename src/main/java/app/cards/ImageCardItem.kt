/*
 * Wraps an image item as a card. It copies the item's display fields and chooses a view type from
 * the resolved size.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem.Size

// A wrapper around an item of type IMAGE
class ImageCardItem(
        item: ImageItem<FeedItem>,
        size: Size,
        inGroup: Boolean,
        width: Int,
        height: Int,
        image: ValidImage = item.image,
        resolvedSize: Size = item.resolveSize(image, size, width, height)
) : BaseItemCard<ImageItem<FeedItem>>(getViewType(resolvedSize), item, inGroup, resolvedSize == Size.FullPage) {

    /**
     * Holds the image passed in. It defaults to the item's image, and the default resolvedSize is
     * computed from this same image, the requested size, and the width and height.
     */
    val image: ValidImage = image
    val title = item.title
    val authorSectionLink = item.authorSectionLink
    val authorDisplayName = item.authorDisplayName
    val sourceDomain = item.sourceDomain

    companion object {
        /**
         * Small, Medium and Large all map to ITEM_IMAGE, FullPage maps to ITEM_IMAGE_FULL_PAGE,
         * and any other size throws.
         */
        fun getViewType(size: Size): ViewType {
            return when (size) {
                Size.Small, Size.Medium, Size.Large
                    -> ViewType.ITEM_IMAGE
                Size.FullPage -> ViewType.ITEM_IMAGE_FULL_PAGE
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
