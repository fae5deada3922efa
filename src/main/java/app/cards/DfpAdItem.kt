/*
 * Wraps an ad holder as a package item of the constructed native DFP view type.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdTracker

class DfpAdItem(adHolder: AdTracker.AdHolder) : AdBasePackageItem<AdTracker.AdHolder>(
    ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
