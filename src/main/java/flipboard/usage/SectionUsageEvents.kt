package flipboard.usage

import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import sj.UsageEvents

/** A tap in the section described by [data]; see [UsageEvents.create]. */
fun createUsageEvent(data: Section.UsageData, method: String): UsageEvent = UsageEvents.create(data, method)

/**
 * An ad of [section] came into view: placed at [feedIndex], meant for slot [adPosition], after
 * [drift] more items than the ad asked for.
 */
fun logAdPlacement(section: Section, feedIndex: Int, adPosition: Int, drift: Int, ad: Ad) {
    UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
            .set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
            .set(UsageEvent.CommonEventData.page_num, feedIndex)
            .set("ad_position", adPosition)
            .set("drift", drift)
            .submit()
}
