package ads.nativead

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Filters the feed by brand safety against the last regular group in [precedingGroups],
 * then keeps only the items that pass the brand safety keys of the ads found in the feed.
 */
fun Sequence<FeedItem>.paginateWithAds(precedingGroups: List<Group>): Sequence<FeedItem> {
    val feedItems: MutableList<FeedItem> = ArrayList()
    var adFeedItem: FeedItem? = null
    val precedingGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }

    // The sequence is lazy, so both lists fill only as items are pulled through. Each item is
    // compared only against items before it.
    return this
        .filter { fi: FeedItem ->
            BrandSafetyChecker.isItemSafeInGroup(fi, precedingGroup)
        }
        .filter { fi: FeedItem ->
            if (fi.isGroup) {
                // A group whose items list is null is dropped.
                fi.items?.all { nestedItem: FeedItem -> BrandSafetyChecker.isGroupSafe(nestedItem, precedingGroup) } == true
            } else {
                BrandSafetyChecker.isGroupSafe(fi, precedingGroup)
            }
        }
        .onEach { fi: FeedItem ->
            val adHolder = fi.adHolder
            // An ad without brand safety keys counts as a regular item.
            if (adHolder != null && adHolder.brandSafetyKeys != null) {
                val keys = adHolder.brandSafetyKeys
                if (keys != null && feedItems.all { item -> BrandSafetyChecker.isBrandSafe(item, adHolder.ad, keys) }) {
                    adFeedItem = fi
                }
            } else {
                feedItems.add(fi)
            }
        }
        .filter { fi: FeedItem ->
            val adyKeys = fi.adHolder?.brandSafetyKeys
            if (adyKeys != null) {
                // With no earlier regular items this is true, so an ad is kept.
                feedItems.all { item ->
                    BrandSafetyChecker.isBrandSafe(item, fi.adHolder!!.ad, adyKeys)
                }
            } else {
                // Check against the keys of the last ad kept in the feed
                val fbAdyKeys = adFeedItem?.adHolder?.brandSafetyKeys
                val fbAd = adFeedItem?.flintAd
                // An item is kept when no earlier keyed ad with a flintAd exists.
                if (fbAd != null && fbAdyKeys != null && !BrandSafetyChecker.isBrandSafe(fi, fbAd, fbAdyKeys)) {
                    false
                } else {
                    true
                }
            }
        }
}
