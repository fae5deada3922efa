/*
 * Model for a carousel cover card. It keeps its feed items, a copy of them ordered by image size,
 * and a selected flag for the card.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem

class CarouselCoverItem(override val items: List<ValidItem<FeedItem>>) : BasePackageItem(ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false),
    CardMarker, ItemListSource, SelectableCard {

    /**
     * Computed once at construction and ordered by descending original image area.
     */
    val sortedItems = this.items.map { PackageItemInfo(it) }.sortedWith(ImageAreaComparator)

    private var selected = false

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected() = selected

    // Larger image area first; items without an image count as zero area.
    private object ImageAreaComparator: Comparator<PackageItemInfo> {
        override fun compare(o1: PackageItemInfo, o2: PackageItemInfo): Int {
            // The arguments are swapped (o2 before o1) so the order is descending. With areas 200
            // for o1 and 100 for o2, compareValues(100, 200) is negative, so o1 comes first.
            val first = o2.image2?.let { it.originalWidth * it.originalHeight } ?: 0
            val second = o1.image2?.let { it.originalWidth * it.originalHeight } ?: 0
            return compareValues(first, second)
        }
    }

    companion object {
        /**
         * True only for post, audio, video, album, image, status and section link items.
         */
        fun isCoverEligible(item: ValidItem<FeedItem>): Boolean {
            return item is PostItem || item is AudioItem || item is VideoItem || item is AlbumItem ||
                    item is ImageItem || item is StatusItem || item is SectionLinkItem
        }
    }

}
