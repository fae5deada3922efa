/*
 * Base class for package items that hold an ad, keeping a drift value copied onto that ad.
 */
package app.cards

import flipboard.service.AdTracker

abstract class AdItemViewHolder<T>(viewType: ViewType,
                                   val adHolder: T,
                                   leftAligned: Boolean = false,
                                   compact: Boolean = true,
                                   highlighted: Boolean = true) :
    BasePackageItem(viewType, leftAligned, compact, highlighted) where T: AdTracker.AdHolder {

    /**
     * The setter writes to adHolder.ad.adDrift before storing the value, so the two match after
     * each assignment; the initial 0 is never written to the ad.
     */
    var drift: Int = 0
        set(drift) {
            adHolder.ad.adDrift = drift
            field = drift
        }
}
