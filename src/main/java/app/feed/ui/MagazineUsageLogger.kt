/*
 * Records a tap-create magazine usage event with the section, target and navigation source.
 */
package app.feed.ui

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * A singleton responsible for analytics reporting.
 */
object MagazineUsageLogger {
    fun log(sectionId: String?, targetId: String?, navFrom: String?) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_create,
            UsageEvent.EventCategory.magazine
        )
        event.set(UsageEvent.CommonEventData.section_id, sectionId)
        event.set(UsageEvent.CommonEventData.target_id, targetId)
        // The count is read when the event is logged, so it reflects the user's magazines at the
        // moment of the tap.
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }
}
