/*
 * Wraps an ad holder as a package item of the VAST ad view type.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdTracker

class VastAdItem(adHolder: AdTracker.AdHolder) : AdBasePackageItem<AdTracker.AdHolder>(ViewType.AD_VAST, adHolder)
