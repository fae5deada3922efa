/*
 * Wraps a section cover item as a condensed header card, keeping whether to show the header and
 * whether the item has a verified type.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class CondensedCoverItem(coverItem: SectionCoverItem<FeedItem>,
                         val showHeader: Boolean) : SectionCoverCardItem(
        SectionFeedAdapter.Companion.ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    val verified = coverItem.legacyItem.verifiedType != null
}
