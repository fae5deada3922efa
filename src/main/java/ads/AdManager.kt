package ads

import flipboard.model.AdMetricValues
import flipboard.model.VAST
import flipboard.service.AdTracker

/** Reports how far a feed video ad has played. */
object AdManager {
    /** VAST events for 25, 50, 75 and 100 % played, in the order of the fired flags. */
    private val QUARTILE_EVENTS = listOf("firstQuartile", "midpoint", "thirdQuartile", "complete")

    /**
     * Fires the VAST tracking URLs of every quartile reached at [duration] percent that [flags]
     * does not mark as fired yet, and marks them. The same [flags] array is passed on every call
     * for one ad, so each quartile fires once. [includeFlips] also counts a flip of the ad page.
     */
    @JvmStatic
    fun trackAd(duration: Int, metricValues: AdMetricValues?, vast: VAST?, flags: BooleanArray, isPageActive: Boolean, includeFlips: Boolean) {
        val events = vast?.getAd()?.getCreatives()?.mapNotNull { it.getLinear() }?.flatMap { it.getTrackingEvents() }.orEmpty()
        fireQuartiles(duration, events, flags)
        if (includeFlips && isPageActive) {
            metricValues?.flip?.let { AdTracker.trackUrl(it, null, false, false) }
        }
    }

    /** Fires each quartile event reached at [percent] that is not yet set in [flags]. */
    @JvmStatic
    fun fireQuartiles(percent: Int, events: List<VAST.TrackingEvent>, flags: BooleanArray) {
        QUARTILE_EVENTS.forEachIndexed { index, name ->
            if (index < flags.size && !flags[index] && percent >= (index + 1) * 25) {
                flags[index] = true
                events.filter { it.getEvent() == name }.forEach { AdTracker.trackUrl(it.getUrl(), null, false, false) }
            }
        }
    }
}
