/*
 * Card that pairs a franchise item with a separate gateway item, uses the single franchise view
 * type, and always reports not grouped.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseCard(franchiseItem: FranchiseItem<FeedItem>, gatewayItem: ValidItem<FeedItem>)
    : BaseItemCard<FranchiseItem<FeedItem>>(ViewType.FRANCHISE_SINGLE, franchiseItem, false) {
    val gateway: ValidItem<FeedItem> = gatewayItem
    val title: String? = franchiseItem.title
}
