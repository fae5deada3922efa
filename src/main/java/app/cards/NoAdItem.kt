package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdTracker.AdHolder

/**
 * Item that can't show any ads for the section.
 */
class NoAdItem(adHolder: AdHolder) : AdBasePackageItem<AdHolder>(ViewType.AD_NO_AD, adHolder, leftAligned = false, compact = false)
