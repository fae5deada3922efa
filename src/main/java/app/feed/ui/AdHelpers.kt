/*
 * Releases whatever a tracked ad holder's view depends on, picking the cleanup by view type. It
 * also decides whether an ad counts as brand safe from the feed item it carries.
 */
package app.feed.ui

import flipboard.gui.AdManagedView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.model.Ad
import flipboard.service.AdTracker

internal fun AdTracker.AdHolder.destroy() {
    when (val adView = view) {
        is AdManagedView -> adView.release()
        is PublisherAdItemView -> adView.destroy()
        is MraidAdItemView -> {
            adItem.item?.dfpNativeCustomTemplateAd?.destroy()
            adView.stopMraid()
        }

        else -> {
            adItem.item?.dfpUnifiedNativeAd?.destroy()
            adItem.item?.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

internal fun Ad.isBrandSafe(): Boolean {
    // Uses the item that the ad's item refers to if there is one, otherwise the item itself. With
    // neither, the ad is not brand safe.
    val feedItem = item?.refersTo ?: item ?: return false
    if (isDfpMediationAd) return false
    // A "no-ad" type always fails. A custom template ad is judged only by its own brand-safety
    // check, before the native and MRAID checks run.
    return ad_type != "no-ad" && when {
        feedItem.dfpNativeCustomTemplateAd != null -> feedItem.isBrandSafetyAd()
        feedItem.isNativeAdx() -> true
        feedItem.isMraidFullBleed -> true
        feedItem.isMraidAdx() -> true
        else -> false
    }
}
