/*
 * Feed package item for a constructed native ad, carrying the AdHolder that AdViewHolder reads on
 * bind.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdTracker

class NativeAdItem2(adHolder: AdTracker.AdHolder) : AdItemViewHolder<AdTracker.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
