/*
 * Wraps an ad holder as a feed package item whose view type and left alignment both follow the ad
 * item's full-bleed MRAID flag, so full-page ads get AD_MRAID_FULL_PAGE.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdTracker.AdHolder

class AdPackageItem(adHolder: AdHolder) : AdBasePackageItem<AdHolder>(viewTypeFor(adHolder), adHolder, leftAligned = isFullPage(adHolder)) {

    companion object {
        fun viewTypeFor(adHolder: AdHolder): ViewType {
            return if (isFullPage(adHolder)) {
                ViewType.AD_MRAID_FULL_PAGE
            } else {
                ViewType.AD_MRAID
            }
        }

        fun isFullPage(adHolder: AdHolder) = adHolder.ad.item.isMraidFullBleed
    }
}
