package app.cards

import flipboard.model.FeedItem
import flipboard.model.ValidItem
import java.util.Collections
import java.util.WeakHashMap

/*
 * Names the cards use for classes of this package that exist under another name.
 */

typealias ViewType = SectionFeedAdapter.Companion.ViewType

typealias PackageItem = BasePackageItem

typealias SectionItemViewHolder = PackageItemViewHolder

typealias AdBasePackageItem<T> = AdItemViewHolder<T>

typealias VideoBasePackageItem<T> = BaseItemCard<T>

typealias AdsBaseCard = BaseItemCard<*>

typealias TopicHeaderItem = FeedHeaderTopicItem

typealias TodayHeaderItem = SectionCoverHeaderItem

typealias ItemReplacement = HiddenItem

typealias SeeMoreViewHolderItem = SeeMorePackageItem

typealias CarouselPackageItem = CarouselCoverItem

typealias SectionLinkViewHolder = SectionItemHolder

typealias VideoViewAdItem = AdItem

typealias CardSnapHelper = ChildSnapHelper

typealias VideoLinkBinder = AttributionViewHolder

typealias Franchisable = GroupedItem

val GroupedItem.isInGroup: Boolean
    get() = isInGroup()

/*
 * What the feed adapter asks of every row.
 */

/** The row's view type. */
val BasePackageItem.viewType: ViewType
    get() = packageItem

/** Content rows and visible ads get a divider row between them and the next such row. */
fun BasePackageItem.needsDividerItem(): Boolean = when (this) {
    is BaseItemCard<*> -> !isInGroup()
    is AdItemViewHolder<*> -> packageItem != ViewType.AD_NO_AD && packageItem != ViewType.AD_SHADOW
    is ItemListSource -> true
    else -> false
}

/** Headers start the feed, so nothing is painted above them; dividers never get a band. */
fun BasePackageItem.allowsDividerAbove(): Boolean = this !is CardMarker && packageItem != ViewType.DIVIDER

/** A "see more" row closes its group, so no band goes under it; dividers never get one. */
fun BasePackageItem.allowsDividerBelow(): Boolean = this !is SeeMorePackageItem && packageItem != ViewType.DIVIDER

/** How many items this row counts for the spacing between ads. */
fun BasePackageItem.adSpacingCount(): Int = countItems()

fun BasePackageItem.forEachValidItem(maximum: Int = Int.MAX_VALUE, onItem: (ValidItem<FeedItem>) -> Unit) = forEachItem(maximum, onItem)

fun Collection<BasePackageItem>.toFeedItems(): List<FeedItem> = toLegacyItems()

private val brandSafetyCheckedCards: MutableSet<BaseItemCard<*>> = Collections.newSetFromMap(WeakHashMap())

/** Marks that this card's brand-safety keys were collected for the next ad. */
fun BaseItemCard<*>.setBrandSafetyChecked(checked: Boolean) {
    synchronized(brandSafetyCheckedCards) {
        if (checked) brandSafetyCheckedCards += this else brandSafetyCheckedCards -= this
    }
}

/** A brand-safety ad may only go next to cards whose keys it was requested with. */
fun BasePackageItem.isInAdInsertionRange(): Boolean =
    this is BaseItemCard<*> && synchronized(brandSafetyCheckedCards) { this in brandSafetyCheckedCards }

/** How many items were shown since the previous ad; kept as the ad's drift. */
fun AdItemViewHolder<*>.setItemsSinceLastAd(count: Int) {
    drift = count
}

/** The MRAID ad holder that fills the whole page. */
fun AdViewHolder2.Companion.createForFullPage(parent: android.view.ViewGroup, adManager: flipboard.service.AdManager, fullHeight: Boolean = true): AdViewHolder2 =
    AdViewHolder2.create(parent, adManager, fullHeight)

val PackageItemInfo.isVideo: Boolean
    get() = video

val PackageItemInfo.isStoryboard: Boolean
    get() = storyboard

val PackageItemInfo.isHighQuality: Boolean
    get() = highQuality

val VideoCardItem.isHighQuality: Boolean
    get() = highQuality

val PackageItemInfo.image2: flipboard.model.ValidImage?
    get() = image

val BasePackageItem.isFullBleed: Boolean
    get() = isLeftAligned

val BasePackageItem.isFullSpan: Boolean
    get() = isHighlighted
