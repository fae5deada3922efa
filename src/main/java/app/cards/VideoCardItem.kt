/*
 * Wraps a video item as a feed card, choosing its view type from the item's size and computing its
 * image list, title, quality flag, author link and attribution once, at construction.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem.Size
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import utils.ViewUtils

class VideoCardItem(
        item: VideoItem<FeedItem>,
        size: Size,
        leftAligned: Boolean
) : VideoBasePackageItem<VideoItem<FeedItem>>(
    mapSizeToViewType(size),
    item,
    leftAligned,
    false
) {

    val images: List<ValidImage>?
    val title: String?
    val highQuality: Boolean
    val authorSectionLink: ValidSectionLink?
    val attribution: String?

    init {
        // Null when there is no image or the image has noCrop set; otherwise a one-element list.
        images = item.image?.takeUnless { it.noCrop }?.let { listOf(it) }
        title = item.title
        // Only the exact string "high" counts; null or any other value gives false.
        highQuality = item.contentQuality == "high";
        authorSectionLink = item.authorSectionLink
        // Prefers the author section's title and falls back to the source domain, with each passed
        // through cleanText; null when both are missing.
        attribution = authorSectionLink?.title?.let(ViewUtils::cleanText) ?: item.sourceDomain?.let(ViewUtils::cleanText)
    }

    companion object {

        private fun mapSizeToViewType(size: Size): SectionFeedAdapter.Companion.ViewType {
            // Undefined is first replaced by the adapter default. Large and FullPage map to
            // ITEM_VIDEO_MEDIUM, the same as Medium; any other value, such as a default that is
            // itself Undefined, throws IllegalStateException.
            val inputSize = if (size === Size.Undefined) SectionFeedAdapter.defaultSize else size

            return when (inputSize) {
                Size.Small -> SectionFeedAdapter.Companion.ViewType.ITEM_VIDEO_SMALL
                Size.Medium -> SectionFeedAdapter.Companion.ViewType.ITEM_VIDEO_MEDIUM
                Size.Large, Size.FullPage -> SectionFeedAdapter.Companion.ViewType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
