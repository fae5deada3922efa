/*
 * Model for a recommended topics card, holding a franchise item and its section link items. Only
 * the franchise item is readable from outside.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class RecommendedTopicsItem(val franchiseItem: FranchiseItem<FeedItem>, private val sectionItems: List<SectionLinkPackageItem>) : BasePackageItem(ViewType.RECOMMENDED_TOPICS_CARD, true, true, true)
