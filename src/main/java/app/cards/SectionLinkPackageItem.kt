/*
 * Adapts a section link feed item into a selectable section card, copying image, title and author
 * fields once at construction and tracking selection in a local flag.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import ads.nativead.formatHeadline

class SectionLinkPackageItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) :
        BaseItemCard<SectionLinkItem<FeedItem>>(ViewType.ITEM_SECTION, item, inGroup), Selectable {

    val image: ValidImage? = item.image
    /**
     * Only items whose feedType is exactly "topic" get their title run through formatHeadline; all
     * others keep the raw title.
     */
    val title: CharSequence = if (item.feedType == "topic") item.title.formatHeadline() else item.title
    val authorName: String? = item.authorDisplayName
    val authorImage: ValidImage? = item.authorImage
    private val sectionLink: ValidSectionLink = item.sectionLink

    init {
        sectionLink.remoteId
        item.followers
    }

    private var selected = false
    override fun isSelected() = selected
    override fun setSelected(selected: Boolean) {
        this.selected = selected;
    }
}
