package app.cards

import app.feed.ui.BrandSafetyTargetingKeys
import flipboard.model.FeedItem
import flipboard.service.AdTracker

/*
 * The feed adapter's operations that the feed view needs beyond the adapter's own.
 */

/** Up to [count] rows after the last visible one, to prefetch. */
fun SectionFeedAdapter.getUpcomingItems(count: Int): List<PackageItem> {
    val all = getItemsSnapshot()
    val lastVisible = getVisibleItems().lastOrNull() ?: return all.take(count)
    val index = all.indexOfFirst { it === lastVisible }
    return all.drop(index + 1).take(count)
}

/** Brand-safety keys of the content around the next ad slot after [index]; empty keys when there is none. */
fun SectionFeedAdapter.getBrandSafetyTargetingKeys(index: Int): BrandSafetyTargetingKeys =
    getBrandSafetyRange(index) ?: BrandSafetyTargetingKeys(emptySet(), emptySet(), emptySet(), emptySet(), null, null)

/** Takes the rows of the discarded ads [holders] out of the feed. */
fun SectionFeedAdapter.removeAds(holders: List<AdTracker.AdHolder>) {
    if (holders.isEmpty()) return
    val indices = getItemsSnapshot().withIndex()
        .filter { (_, row) -> row is AdItemViewHolder<*> && holders.any { it === row.adHolder } }
        .map { it.index }
        .toSet()
    if (indices.isNotEmpty()) removeIndices(indices)
}

/**
 * Shows a change of [item]: with an [update] the rows showing it are redrawn; without one the
 * item is gone, so its rows are hidden.
 */
fun SectionFeedAdapter.updateItem(item: FeedItem, update: FeedItem? = null) {
    getItemsSnapshot().forEachIndexed { index, row ->
        if (row is BaseItemCard<*> && row.item.legacyItem == item) {
            if (update == null) replaceItemsForItem(index, item) else notifyItemChanged(index)
        }
    }
}

/** The user changed the muted sources: rows of sources no longer muted come back, newly muted ones are hidden. */
fun SectionFeedAdapter.onMutedSourcesChanged() {
    restoreItems()
    replaceItemsForItem(0)
}

/** Content cards, not headers, dividers or unfilled ads, are what the feed snaps to. */
fun SectionFeedAdapter.Companion.isSnapTarget(viewType: Int): Boolean =
    viewType in ViewType.values().indices && shouldCountTowardsItemCount(viewType)
