/*
 * Abstract base for section cover cards that copies the cover item's image, text and author fields
 * into read-only properties once, at construction.
 */
package app.cards

import ads.nativead.getAttributionDomain
import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

abstract class SectionCoverCardItem(viewType: ViewType, val coverItem: SectionCoverItem<FeedItem>) : BasePackageItem(viewType, false, false, false), CardMarker {

    val image: ValidImage?
    val attribution: String?
    val title: String?
    val description: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?

    init {
        image = coverItem.image
        // Attribution falls back in order: the cover's own image attribution, then the image's
        // attribution, then a domain taken from the image's original URL, and null if all three
        // are missing.
        attribution = coverItem.imageAttribution ?: coverItem.image?.attribution ?: coverItem.image?.originalURL?.getAttributionDomain();
        title = coverItem.title
        description = coverItem.description
        authorSectionLink = coverItem.authorSectionLink
        authorImage = coverItem.authorImage
    }
}
