/*
 * Model for a recommended magazines card. It pairs a franchise item with its section link items,
 * and both are public.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class RecommendedMagazinesItem(val franchiseItem: FranchiseItem<FeedItem>, val sectionItems: List<SectionLinkPackageItem>) : BasePackageItem(ViewType.RECOMMENDED_MAGAZINES_CARD, true, true, true)
