/*
 * Picks the card model for one feed item, or null when the item should not be shown. An
 * ActivityItem is first unwrapped to the item it refers to. The first matching branch of the when
 * then decides the card type, so branch order matters: franchise groups and section covers come
 * first, then the caption case, then plain type checks. A type not covered is logged as a
 * non-fatal error instead of being thrown.
 */
package app.cards

import ads.nativead.logNonFatal
import flipboard.model.ActivityItem
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object PackageItemFactory {
    fun create(size: ValidItem.Size, validItem: ValidItem<FeedItem>, section: Section, parentSection: Section?, feedConfig: NglFeedConfig?, minWidth: Int, minHeight: Int, franchiseItem: FranchiseItem<FeedItem>?, pageNumber: Int?, showCoverHeader: Boolean): BasePackageItem? {
        // Activity items are rendered as the item they refer to, so every check below sees the
        // unwrapped item.
        val unwrappedItem = if (validItem is ActivityItem<*>) {
            validItem.refersTo
        } else {
            validItem
        }

        // Being part of a franchise marks the card as first and also disables the caption branch
        // below.
        val showAsFirst = franchiseItem != null
        val captionItem = unwrappedItem.captionItem

        val createItem: BasePackageItem? = when {
            // Only section-link children are kept, and of those only sections the user does not
            // follow; a section the user does not have counts as unfollowed. For example, three
            // topic links with two followed leave one card; with all three followed the result is
            // null.
            unwrappedItem is FranchiseItem<*> && unwrappedItem.showAsSingleItem -> {
                val items = unwrappedItem.items.filterIsInstance<SectionLinkItem<FeedItem>>()
                val filteredItems = ArrayList<SectionLinkItem<FeedItem>>()
                for (item in items) {
                    val section = FlipboardManager.instance.user.getSection(item.sectionLink.remoteId)
                    if (section == null || !section.isFollowed()) {
                        filteredItems.add(item)
                    }
                }

                val sectionLinkItems = filteredItems.map { SectionLinkPackageItem(it, false) }

                if (sectionLinkItems.isEmpty()) {
                    null
                } else {
                    // Group types other than these two yield no card even when links remain.
                    when (unwrappedItem.groupType) {
                        "recommendedTopics" -> RecommendedTopicsItem(unwrappedItem as FranchiseItem<FeedItem>, sectionLinkItems)
                        "recommendedMagazines" -> RecommendedMagazinesItem(unwrappedItem as FranchiseItem<FeedItem>, sectionLinkItems)
                        else -> null
                    }
                }
            }

            unwrappedItem is SectionCoverItem -> {
                // Magazines take precedence. An unfollowable section without a feed config gets
                // the magazine header, and all others get a cover header at the top level or a
                // condensed cover when nested under a parent section.
                if (section.isMagazine()) {
                    SectionCoverHeaderItem(unwrappedItem)
                } else if (!section.isFollowable() && feedConfig == null) {
                    FeedHeaderMagazineItem(unwrappedItem, showCoverHeader)
                } else {
                    // This is true only when the section can be followed and the user is not
                    // anonymous.
                    val isSignedIn = section.isFollowable() && !FlipboardManager.instance.user.isAnonymous()
                    if (parentSection == null) {
                        SectionCoverHeader(unwrappedItem, isSignedIn, feedConfig != null && feedConfig.hideHeaderBrackets)
                    } else {
                        CondensedCoverItem(unwrappedItem, isSignedIn)
                    }
                }
            }

            // This runs before the type checks, so any captioned item outside a franchise becomes
            // a status card built from its caption plus the item itself.
            !showAsFirst && captionItem != null -> StatusItemCard(captionItem, unwrappedItem, size, pageNumber, showAsFirst)

            unwrappedItem is SectionLinkItem -> {
                // The storyboard layout is used only for sizes other than Small and Medium;
                // smaller sizes fall back to a plain section link card.
                if (unwrappedItem.isStoryboardSection() && size != ValidItem.Size.Small && size != ValidItem.Size.Medium) {
                    SectionStoryboardItem(unwrappedItem as SectionLinkItem, showAsFirst)
                } else {
                    SectionLinkPackageItem(unwrappedItem as SectionLinkItem, showAsFirst)
                }
            }

            unwrappedItem is StatusItem -> {
                // The item's own style takes priority over the franchise's style, and only "intro"
                // selects the intro card.
                val style = unwrappedItem.style ?: franchiseItem?.style

                if (style == "intro") {
                    ItemIntroCard(unwrappedItem)
                } else {
                    StatusItemCard(unwrappedItem, null, size, pageNumber, showAsFirst)
                }
            }

            unwrappedItem is ImageItem -> ImageCardItem(unwrappedItem, size, showAsFirst, minWidth, minHeight)

            unwrappedItem is VideoItem<*> -> VideoCardItem(unwrappedItem, size, showAsFirst)

            unwrappedItem is AudioItem || unwrappedItem is AlbumItem || unwrappedItem is PostItem -> GenericItem(unwrappedItem, size, pageNumber, showAsFirst, minWidth, minHeight)

            else -> {
                val exception = IllegalArgumentException("Couldn't create package item for item of type ${unwrappedItem.javaClass}")
                // Logging and returning null keeps the feed rendering when an item type is not
                // handled.
                logNonFatal(exception)

                null
            }
        }

        return createItem
    }
}
