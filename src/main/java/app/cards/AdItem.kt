/*
 * Wraps an ad holder as a package item with the AD_SHADOW view type.
 */
package app.cards

import flipboard.service.AdTracker

class AdItem(adHolder: AdTracker.AdHolder) : AdBasePackageItem<AdTracker.AdHolder>(ViewType.AD_SHADOW, adHolder)
