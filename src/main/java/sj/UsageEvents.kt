package sj

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Events of a user action in a section, for example opening the compose screen. */
object UsageEvents {

    /** A tap in the section described by [data]; [method] names what was tapped. */
    @JvmStatic
    fun create(data: Section.UsageData, method: String): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, data.sectionId)
                    .set(UsageEvent.CommonEventData.type, data.feedType)
                    .set(UsageEvent.CommonEventData.referring_section_id, data.referringSectionId)
                    .set(UsageEvent.CommonEventData.method, method)
}
