/*
 * Storyboard native ad package item; feedItem is the ad item's refersTo target or else the ad
 * item, and tileImage comes from its section.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdTracker

class NativeAdItem3(adHolder: AdTracker.AdHolder) : AdBasePackageItem<AdTracker.AdHolder>(
    ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder
) {
    val feedItem: FeedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item

    val tileImage: Image? = adHolder.ad.item.section?.tileImage
}
