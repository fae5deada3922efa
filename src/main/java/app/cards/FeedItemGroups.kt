package app.cards

import ads.nativead.FullPageImageChecker
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.toValidItem

/** Resolves an undefined size to full page when the image suits it, else to the default size. */
internal fun resolveSize(
    item: ValidItem<FeedItem>,
    image: ValidImage?,
    size: ValidItem.Size,
    totalWidth: Int,
    totalHeight: Int,
): ValidItem.Size = when (size) {
    // Only Undefined is resolved. Explicit sizes pass through unchanged.
    ValidItem.Size.Undefined -> if (FullPageImageChecker.isFullPageImageSuitable(item, image, totalWidth, totalHeight)) {
        ValidItem.Size.FullPage
    } else {
        SectionFeedAdapter.defaultSize
    }
    else -> size
}

/**
 * A list counts its entries and a card counts as one. Every other type counts zero, native ads
 * included.
 */
@JvmName("countItemsOf")
fun BasePackageItem.countItems(): Int = when (this) {
    is ItemListSource -> items.size
    is BaseItemCard<*> -> 1
    else -> 0
}

/**
 * A three-entry list plus one card gives 4.
 */
@JvmName("countAllItems")
fun Collection<BasePackageItem>.countItems(): Int =
    sumOf { it.countItems() }

/** Iterates over at most [maximum] items wrapped by this package item. */
fun BasePackageItem.forEachItem(maximum: Int = Int.MAX_VALUE, onItem: (ValidItem<FeedItem>) -> Unit) {
    // maximum limits lists only. A native ad yields an item only when toValidItem succeeds,
    // although countItems counts it as zero.
    when (this) {
        is ItemListSource -> items.take(maximum).forEach(onItem)
        is BaseItemCard<*> -> onItem(item)
        is NativeAdItem3 -> feedItem.toValidItem()?.let(onItem)
        else -> {}
    }
}

/** Extracts a flat, ordered list of legacy FeedItems from a mixed list of grouped package items. */
fun Collection<BasePackageItem>.toLegacyItems(): List<FeedItem> {
    // Order follows the collection, then each list's own order. Unlisted types contribute nothing.
    val result = mutableListOf<FeedItem>()
    for (item in this) {
        when (item) {
            is ItemListSource -> result += item.items.map { it.legacyItem }
            is BaseItemCard<*> -> result += item.item.legacyItem
            is SectionCoverCardItem -> result += item.coverItem.legacyItem
            is FranchiseCarouselItem -> result += item.items.map { it.legacyItem }
            else -> {}
        }
    }
    return result
}
