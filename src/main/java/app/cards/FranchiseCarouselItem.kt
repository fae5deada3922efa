/*
 * Holds a franchise's recommended feed items for a carousel, along with a title and text read from
 * the franchise's customizations.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

/**
 * This class represents an item that contains recommended content showing under a franchise structure
 */
class FranchiseCarouselItem(
        franchiseItem: FranchiseItem<FeedItem>,
        override val items: List<ValidItem<FeedItem>>
) : PackageItem(ViewType.FRANCHISE_CAROUSEL, false, true, true),
        ItemListSource {

    val title: String?
    val text: String?

    init {
        // Both casts throw if the legacy item is not a FeedItem. A missing customizer or
        // customizations leaves title and text null.
        val customizer = (franchiseItem.core.legacyItem as FeedItem).customizer
        val customizations = customizer?.customizations
        title = customizations?.title
        text = (franchiseItem.core.legacyItem as FeedItem).customizer?.customizations?.text
    }
}
