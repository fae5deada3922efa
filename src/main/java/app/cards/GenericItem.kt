/*
 * Turns a validated post, audio, video or album item into a feed card model that carries its
 * images, display size, title, excerpt and author details for binding. The default constructor
 * arguments are evaluated in order: images are built first, and the first image is then passed to
 * resolveSize. The resulting size picks the view type and sets the full-page flag on the base
 * card. Any other item kind throws IllegalStateException during construction.
 */
package app.cards

import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import util.filterNoCrop
import util.normalizeText

class GenericItem(item: ValidItem<FeedItem>,
                  size: ValidItem.Size,
                  val itemIndex: Int?,
                  inGroup: Boolean,
                  width: Int,
                  height: Int,
                  val images: List<ValidImage>? = buildImages(item),
                  resolvedSize: ValidItem.Size = resolveSize(item, images?.firstOrNull(), size, width, height)
) : BaseItemCard<ValidItem<FeedItem>>(
        toViewType(resolvedSize), item, inGroup,
        resolvedSize === ValidItem.Size.FullPage) {

    companion object {
        /**
         * Maps each of the four concrete sizes to a view type; any other size throws, so
         * resolveSize has to return one of these four.
         */
        fun toViewType(size: ValidItem.Size): SectionFeedAdapter.Companion.ViewType {
            return when (size) {
                ValidItem.Size.Small -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_SMALL
                ValidItem.Size.Medium -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM
                ValidItem.Size.Large -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_LARGE
                ValidItem.Size.FullPage -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }

        /**
         * Posts and albums keep at most their first three images, and posts also pass through
         * filterNoCrop. Audio and video give a one-element list or null, and a video image flagged
         * noCrop gives null.
         */
        private fun buildImages(item: ValidItem<FeedItem>): List<ValidImage>? = when (item) {
            is PostItem -> item.images?.take(3)?.filterNoCrop()
            is AudioItem<*> -> item.albumArtImage?.let { listOf(it) }
            is VideoItem -> item.image?.takeUnless { it.noCrop }
                    ?.let { listOf(it) }
            is AlbumItem -> item.images.take(3)
            else -> throw IllegalStateException(
                    "Invalid item type for ${GenericItem::class.java.simpleName}")
        }
    }

    /**
     * Backs setSelected and isSelected and starts out unselected.
     */
    private var selected2: Boolean = false

    /**
     * Audio titles join the artist and the title with " - ", so artist "A" and title "B" give "A -
     * B".
     */
    val title = when (item) {
        is PostItem -> item.title
        is AudioItem<*> -> listOf(item.artist, item.title).joinToString(" - ")
        is VideoItem -> item.title
        is AlbumItem -> item.title
        else -> throw IllegalStateException(
                "Invalid item type for ${GenericItem::class.java.simpleName}")
    }

    /**
     * Video items never have an excerpt, while audio and album items use their description.
     */
    val excerpt = when (item) {
        is PostItem -> item.excerpt
        is AudioItem<*> -> item.description
        is VideoItem -> null
        is AlbumItem -> item.description
        else -> throw IllegalStateException(
                "Invalid item type for ${GenericItem::class.java.simpleName}")
    }

    val authorSectionLink = when (item) {
        is PostItem -> item.authorSectionLink
        is AudioItem<*> -> item.authorSectionLink
        is VideoItem -> item.authorSectionLink
        is AlbumItem -> item.authorSectionLink
        else -> throw IllegalStateException(
                "Invalid item type for ${GenericItem::class.java.simpleName}")
    }

    /**
     * True only for the exact string "high"; the view holder shows a badge when it is set.
     */
    val highQuality = item.contentQuality == "high"

    // Falls back to the source domain when the author link has no title
    val authorName: String? =
            authorSectionLink?.title?.normalizeText() ?: item.sourceDomain?.normalizeText()

    /**
     * Keeps the selection in this class and does not call the base implementation.
     */
    override fun setSelected(selected: Boolean) {
        this.selected2 = selected
    }

    override fun isSelected(): Boolean = selected2
}
