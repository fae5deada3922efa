package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * The tabs of the profile page, in the order of its view flipper: the user's magazines and the
 * user's storyboards. Each names the metric that selects it and the usage action reported when
 * the user switches to it.
 */
enum class ProfileTab(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_adds),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_create)
}
