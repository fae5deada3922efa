/*
 * Package item for a magazine feed header. It is built from a section cover item and carries a
 * flag for showing the header.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class FeedHeaderMagazineItem(coverItem: SectionCoverItem<FeedItem>, val showHeader: Boolean) : SectionCoverCardItem(ViewType.FEED_HEADER_MAGAZINE, coverItem)
