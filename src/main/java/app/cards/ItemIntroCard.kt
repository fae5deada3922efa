/*
 * Intro card that copies a status item's text and its author link's title and description once, at
 * construction. The author fields are null when there is no link.
 */
package app.cards

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

class ItemIntroCard(item: StatusItem<FeedItem>)
    : BaseItemCard<StatusItem<FeedItem>>(ViewType.ITEM_INTRO, item, false) {
    val text: String? = item.text
    val authorTitle: String? = item.authorSectionLink?.title
    val authorDescription: String? = item.authorSectionLink?.description
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
}
