package flipboard.gui

import flipboard.service.AdManager

/**
 * An ad view that works with the feed's ad manager (to report its placement and impressions) and
 * holds resources that must be freed when its ad is discarded.
 */
interface AdManagedView {
    var adManager: AdManager?

    /** Frees the ad's resources; the view is not shown again afterwards. */
    fun release()
}
