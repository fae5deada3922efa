package usage

import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds usage events filled with what they are about: a section, an item, a service. */
object UsageEventFactory {

    /** An event about [section] (may be null) and [item] of it, with the item's [service]. */
    @JvmStatic
    @JvmOverloads
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem? = null,
               service: String? = null, pageIndex: Int = -1): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            section.referringSectionId?.let { event.set(UsageEvent.CommonEventData.referring_section_id, it) }
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_type, item.type)
            event.set(UsageEvent.CommonEventData.url, item.sourceURL)
            event.set("item_id", item.id)
            item.flintAd?.let { event.set(UsageEvent.CommonEventData.ad_id, it.ad_id) }
        }
        service?.let { event.set("service", it) }
        if (pageIndex >= 0) event.set(UsageEvent.CommonEventData.page_num, pageIndex)
        return event
    }

    @JvmStatic
    fun createItemEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, service: String?): UsageEvent =
            create(category, action, section, item, service)

    /** A general event of the current screen. */
    @JvmStatic
    fun createEvent(action: UsageEvent.EventAction): UsageEvent = UsageEvent.create(action, UsageEvent.EventCategory.general)

    /** The user asked for a social card (a shareable image) of a page of [sectionId]. */
    @JvmStatic
    fun createSocialCardEvent(sectionId: String?, navFrom: String?): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.type, "social_card")
                    .set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
}

/** Usage of magazine and board creation. */
object MagazineUsageEvents {

    /** A board was created ([success] 1) or not (0) from [type]. */
    @JvmStatic
    @JvmOverloads
    fun logBoardCreation(type: String, success: Int, navFrom: String?, board: TocSection? = null) {
        UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.magazine_id, board?.remoteid)
                .submit()
    }

    /** A magazine was created ([success] 1) or not (0); [descriptionLength] and the ids only for a created one. */
    @JvmStatic
    @JvmOverloads
    fun logMagazineCreation(visibility: MagazineVisibility, success: Int, navFrom: String?, descriptionLength: Int?,
                            magazineId: String? = null, title: String? = null) {
        UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, if (visibility == MagazineVisibility.privateMagazine) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set("description_length", descriptionLength)
                .set(UsageEvent.CommonEventData.magazine_id, magazineId)
                .set(UsageEvent.CommonEventData.magazine_name, title)
                .submit()
    }
}

/** Usage of the create-magazine screen. */
object CreateMagazineUsage {

    @JvmStatic
    fun trackEnter(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.target_id, rootTopicId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }
}
