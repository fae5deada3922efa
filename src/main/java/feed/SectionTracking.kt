/*
 * Builds and submits usage events for favoriting sections, from the carousel and from an accepted
 * suggestion, and for the section snackbar and magazine creation. The two private builders,
 * carouselEvent and acceptEvent, both start an event with action favorite and category section but
 * do not submit it. The public carousel and accept methods finish those builders with a success
 * flag of 1 or 0 and submit them. trackSectionAccepted runs the caller's request and chooses the
 * flag from whether its first result arrives or it errors.
 */
package feed

import extensions.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import rx.ObserverAdapter

/** Usage events for sections added to the home carousel, created, or offered in a snackbar. */
object SectionTracking {

    /** [count] sections of kind [type] were added to the carousel. */
    @JvmStatic
    fun trackCarouselAdd(type: String, count: Int, navFrom: String, tocSection: TocSection?) {
        // carouselEvent already holds the type, count and nav_from. A null tocSection passes null
        // as section_id.
        carouselEvent(type, count, navFrom)
            .set(UsageEvent.CommonEventData.section_id, tocSection?.remoteid)
            .set(UsageEvent.CommonEventData.success, 1)
            .submit()
    }

    /** Adding sections of kind [type] to the carousel failed; [count] of them made it. */
    @JvmStatic
    fun trackCarouselFailure(type: String, count: Int, navFrom: String) {
        // Unlike a successful add, a failure event carries no section_id, only success 0 next to
        // the count.
        carouselEvent(type, count, navFrom)
            .set(UsageEvent.CommonEventData.success, 0)
            .submit()
    }

    /** [section] was created under the topic [rootTopicId]. */
    @JvmStatic
    fun trackSectionCreate(activity: FlipboardActivity, section: Section, rootTopicId: String, type: String) {
        // nav_from comes from getUsageOrigin, which takes the intent extra "extra_nav_from", then
        // "flipboard_nav_from", then the page name, then "unknown". For example, a screen opened
        // without either extra and with pageName "toc" reports "toc".
        UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.magazine_category, rootTopicId)
            .set(UsageEvent.CommonEventData.nav_from, activity.getUsageOrigin())
            .submit()
    }

    /** The user opened [section] from the snackbar that announced it. */
    @JvmStatic
    fun trackOpenFromSnackbar(activity: FlipboardActivity, section: Section) {
        // The snackbar display style keeps these taps apart from section taps made elsewhere.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, activity.getUsageOrigin())
            .submit()
    }

    /** The snackbar announcing [section] went away. */
    @JvmStatic
    fun trackSnackbarDismissed(section: Section) {
        // No nav_from is set here, only the section and the snackbar style.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
    }

    /**
     * Runs [request], the adding of an accepted [section] to the user's favorites, and reports
     * whether it worked.
     */
    @JvmStatic
    fun trackSectionAccepted(
        request: Observable<*>,
        activity: FlipboardActivity,
        navFrom: String,
        section: Section,
        type: UsageEvent.EventDataType,
        method: UsageEvent.MethodEventData,
        target: String,
        promoted: Boolean
    ) {
        // take(1) means only the first emission counts, after which the request is disposed. That
        // first item submits success 1 and an error submits success 0. A request that completes
        // without emitting submits no event at all.
        request.take(1)
            .observeOnMain()
            .doOnNext { acceptEvent(navFrom, section, type, method, target, promoted, 1).submit() }
            .doOnError { acceptEvent(navFrom, section, type, method, target, promoted, 0).submit() }
            .subscribe(ObserverAdapter<Any?>())
    }

    /**
     * Shares action and category with carouselEvent, so carousel adds and accepted suggestions
     * land under the same favorite event and differ only in the fields set. success is passed as 1
     * or 0.
     */
    private fun acceptEvent(navFrom: String, section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, target: String, promoted: Boolean, success: Int) =
        UsageEvent.create(UsageEvent.EventAction.favorite, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.target_id, target)
            .set(UsageEvent.CommonEventData.promoted, promoted)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)

    /**
     * Returns an unsubmitted builder; each caller adds its success flag (and section id) and calls
     * submit.
     */
    private fun carouselEvent(type: String, count: Int, navFrom: String) =
        UsageEvent.create(UsageEvent.EventAction.favorite, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.number_items, count)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
}
