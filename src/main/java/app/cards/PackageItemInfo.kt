/*
 * Derives a card's display fields from one item, all computed once at construction: image, video
 * flag and duration, title, author details, quality and storyboard flag. Each field is chosen by
 * the item's runtime type, and types that do not supply a value get null (or false for the flags).
 * For posts and albums the image is the largest of several candidates by pixel area.
 */
package app.cards

import ads.nativead.formatHeadline
import android.text.format.DateUtils
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.VideoYoutubeItem
import utils.ViewUtils

class PackageItemInfo(val item: ValidItem<FeedItem>) {
    val image: ValidImage? = when (item) {
        is PostItem -> item.images?.let { it.largestImage() }
        is AudioItem -> item.albumArtImage
        is VideoItem<*> -> item.image
        is AlbumItem -> item.images.largestImage()
        is ImageItem -> item.image
        is SectionLinkItem -> item.image
        else -> null
    }

    val video = item is VideoItem<*>

    /**
     * formatElapsedTime treats the value as seconds, so 125 becomes "02:05"; non-video items get
     * null.
     */
    val durationText = (item as? VideoItem<*>)?.duration?.let { duration ->
        DateUtils.formatElapsedTime(duration.toLong())
    }

    val title: CharSequence? = when (item) {
        is PostItem -> item.title
        is AudioItem -> listOfNotNull(item.artist, item.title).joinToString(" - ")
        is VideoItem<*> -> item.title
        is AlbumItem -> item.title
        is ImageItem -> item.title
        is StatusItem -> item.text
        is SectionLinkItem -> if (item.feedType == "topic") {
            // Only topic section links get headline formatting; other feed types keep the raw
            // title.
            item.title.formatHeadline()
        } else {
            item.title
        }
        else -> null
    }

    val authorSectionLink: ValidSectionLink? = (item as? AuthorInterface)?.authorSectionLink
    val authorImage = (item as? SectionLinkItem)?.authorImage
    /**
     * Section links and YouTube videos use their own display name. Other items fall back to the
     * author link's title and then the source domain, and get null if neither exists.
     */
    val authorName = when (item) {
        is SectionLinkItem -> item.authorDisplayName
        is VideoYoutubeItem -> item.authorDisplayName
        else -> authorSectionLink?.title?.let { ViewUtils.formatDisplayName(it) }
                ?: item.sourceDomain?.let { ViewUtils.formatDisplayName(it) }
    }

    /**
     * Only the exact value "high" counts; a null or any other value gives false.
     */
    val highQuality = item.contentQuality == "high"

    val storyboard = (item as? SectionLinkItem)?.isStoryboardSection() ?: false

    // The first image wins when several share the largest area.
    private fun Iterable<ValidImage>.largestImage(): ValidImage? {
        val iterator = iterator()
        // An empty collection yields null instead of an arbitrary image.
        if (!iterator.hasNext()) return null
        var largest = iterator.next()
        var largestSize = largest.originalWidth * largest.originalHeight
        while (iterator.hasNext()) {
            val image = iterator.next()
            val area = image.originalWidth * image.originalHeight
            if (largestSize < area) {
                largest = image
                largestSize = area
            }
        }
        return largest
    }
}
