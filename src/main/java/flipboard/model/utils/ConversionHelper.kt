/*
 * Builds magazines from sidebar feed items by taking each field from the item's nested section
 * first and falling back to the item's own field, so an item with only top-level data still
 * converts.
 */
package flipboard.model.utils

import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.MagazineVisibility

object ConversionHelper {
    /**
     * Turns the "section" items of a sidebar group into magazines; items that do not describe a
     * section are skipped.
     */
    @JvmStatic
    fun feedItemListToMagazineList(items: List<FeedItem>): List<Magazine> = items.mapNotNull { item ->
        val section = item.section
        // The id decides whether an item is kept. A blank or missing section id falls back to the
        // item's remoteid, and with neither the item is dropped, so the result can be shorter than
        // the input.
        val remoteId = section?.remoteid?.takeIf { it.isNotBlank() } ?: item.remoteid ?: return@mapNotNull null
        Magazine().apply {
            remoteid = remoteId
            title = section?.title ?: item.title
            description = section?.description ?: item.description
            service = section?.service ?: item.service
            feedType = section?.feedType ?: item.feedType ?: "magazine"
            image = section?.tileImage ?: section?.image ?: item.image
            imageURL = section?.imageURL
            magazineTarget = section?.socialId
            // The section's private flag wins when a section exists. Otherwise the item's flag
            // picks the visibility.
            magazineVisibility = if (section?._private ?: item._private) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        }
    }
}
