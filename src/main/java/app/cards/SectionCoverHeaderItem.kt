/*
 * Today feed header item that spans the full width and exposes the cover's description.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class SectionCoverHeaderItem constructor(
    sectionCoverItem: SectionCoverItem<FeedItem>,
) : BasePackageItem(ViewType.FEED_HEADER_TODAY, false, false, true) {
    val description: String?

    init {
        sectionCoverItem.title
        description = sectionCoverItem.description
    }
}
