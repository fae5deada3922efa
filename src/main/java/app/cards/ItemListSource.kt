package app.cards

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * Represents an object that is backed by a list of [ValidItem].
 */
interface ItemListSource {
    /**
     * A non-null list in which each entry wraps a FeedItem in ValidItem.
     */
    val items: List<ValidItem<FeedItem>>
}
