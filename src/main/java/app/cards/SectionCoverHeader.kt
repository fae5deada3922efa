/*
 * Feed header card for a section cover item that exposes, read-only, whether the header should
 * show its title and its description.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class SectionCoverHeader(coverItem: SectionCoverItem<FeedItem>, private val showTitle: Boolean, private val showDescription: Boolean)
    : SectionCoverCardItem(ViewType.FEED_HEADER_PACKAGE, coverItem) {
    val isShowDescription: Boolean
        get() = showDescription

    val isShowTitle: Boolean
        get() = showTitle
}
