/*
 * Package item for a topic feed header. It holds an optional section, optional section links and a
 * show-header flag.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.ValidSectionLink
import flipboard.service.Section

class FeedHeaderTopicItem(
        val section: Section?,
        val links: List<ValidSectionLink>?,
        val showHeader: Boolean
) : BasePackageItem(ViewType.FEED_HEADER_TOPIC, false, false, false), CardMarker
