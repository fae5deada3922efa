package flipboard.gui.section

import android.os.SystemClock
import android.view.View
import com.jakewharton.rxrelay2.PublishRelay
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable

/**
 * Usage of one visit to a section feed: [trackEnter] opens the visit, [trackExit] reports it with
 * the time spent on screen (paused time excluded), the pages flipped or scrolled, the items opened,
 * the distinct items seen and how many items were new. Impressions of items inside pageboxes and
 * carousels are reported one by one as they are first seen.
 */
class SectionViewUsageTracker @JvmOverloads constructor(
    private val isCoverStories: Boolean = false,
    private val isTablet: Boolean = false,
    private val previousSection: Section? = null,
    private val originalSection: Section? = null,
    private val item: FeedItem? = null,
    private var filter: UsageEvent.Filter? = null
) {
    /** Pages flipped in this visit. */
    var pageCount = 0

    /** Items opened in this visit. */
    var itemClickCount = 0

    /** Pages scrolled through, as reported on [bus]. */
    var scrolledPageCount = 0L

    /** Distance scrolled in a scrolling feed, as reported by [scrollEvents]. */
    var scrollPosition = 0L

    private var newItemCount = 0
    private var reachedEnd = false
    private var actionsShown = false
    private val seenItemIds = HashSet<String>()
    private var adsSeen = 0
    private var enteredAt = 0L
    private var activeMillis = 0L
    private var resumedAt = 0L

    fun trackEnter(section: Section, navFrom: String?) {
        reset()
        enteredAt = SystemClock.elapsedRealtime()
        resumedAt = enteredAt
        createEvent(UsageEvent.EventAction.enter, section, navFrom).submit()
    }

    fun trackExit(section: Section, navFrom: String?) {
        onPause()
        val event = createEvent(UsageEvent.EventAction.exit, section, navFrom)
            .set(UsageEvent.CommonEventData.time_spent, activeMillis)
            .set(UsageEvent.CommonEventData.page_num, pageCount)
            .set(UsageEvent.CommonEventData.tap_count, itemClickCount)
            .set(UsageEvent.CommonEventData.view_count, seenItemIds.size)
            .set(UsageEvent.CommonEventData.number_items, newItemCount)
            .set("scrolled_page_count", scrolledPageCount)
            .set("ads_viewed", adsSeen)
        if (actionsShown) {
            event.set("actions_shown", true)
        }
        if (reachedEnd) {
            event.set("reached_end", true)
        }
        event.submit()
        reset()
    }

    /** Stops counting time on screen. */
    fun onPause() {
        if (resumedAt > 0) {
            activeMillis += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = 0
        }
    }

    /** Counts time on screen again. */
    fun onResume() {
        if (enteredAt > 0 && resumedAt == 0L) {
            resumedAt = SystemClock.elapsedRealtime()
        }
    }

    /** Whether a visit is open (entered and not yet exited). */
    fun isActive(): Boolean = enteredAt > 0

    /** Whether an open visit has stopped counting time on screen. */
    fun isPaused(): Boolean = enteredAt > 0 && resumedAt == 0L

    /** Reports from now on say the items were seen through [filter]. */
    fun track(filter: UsageEvent.Filter) {
        this.filter = filter
    }

    /** An ad slot of a scrolling feed came into view. */
    fun countAdPlacement() {
        adsSeen++
    }

    /** Reports the visit so far (the app goes to the background) and goes on counting in a new one. */
    fun flush(section: Section, navFrom: String?) {
        trackExit(section, navFrom)
        trackEnter(section, navFrom)
    }

    fun setActionsShown(shown: Boolean) {
        actionsShown = actionsShown || shown
    }

    fun addNewItemCount(count: Int) {
        newItemCount += count
    }

    /** The user scrolled to the end of the list in this visit. */
    fun setReachedEnd(reached: Boolean) {
        reachedEnd = reached
    }

    /**
     * An item of [section] came into view. The first sighting of an item counts it as seen; when
     * it sits in a pagebox or carousel ([type] given) its impression is also reported, with its
     * [index] in the list.
     */
    @JvmOverloads
    fun trackItemView(section: Section, item: FeedItem, navFrom: String?, type: String? = null, index: Int = -1) {
        if (!seenItemIds.add(item.id)) return
        if (type != null) {
            createEvent(UsageEvent.EventAction.display_item, section, navFrom)
                .set(UsageEvent.CommonEventData.type, type)
                .set("item_id", item.id)
                .set("item_index", index)
                .submit()
        }
    }

    @JvmOverloads
    fun trackItemViewed(section: Section, item: FeedItem, navFrom: String?, type: String? = null, index: Int = -1) =
        trackItemView(section, item, navFrom, type, index)

    fun trackItemShown(section: Section, item: FeedItem, navFrom: String?, type: String?, index: Int) =
        trackItemView(section, item, navFrom, type, index)

    fun trackCarouselImpression(section: Section, item: FeedItem, navFrom: String?, type: String?, index: Int) =
        trackItemView(section, item, navFrom, type, index)

    /** An item was laid out on a flip page; ads are counted apart. */
    fun trackItemDisplayed(section: Section, item: FeedItem, navFrom: String?, isAd: Boolean) {
        if (isAd && item.id !in seenItemIds) adsSeen++
        trackItemView(section, item, navFrom)
    }

    private fun createEvent(action: UsageEvent.EventAction, section: Section, navFrom: String?): UsageEvent {
        val event = UsageEvent.create(action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
        previousSection?.let { event.set(UsageEvent.CommonEventData.referring_section_id, it.remoteId) }
        originalSection?.takeIf { it !== section }?.let { event.set("original_section_id", it.remoteId) }
        item?.let { event.set("item_id", it.id) }
        filter?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        if (isCoverStories) event.set("cover_stories", true)
        if (isTablet) event.set("tablet", true)
        return event
    }

    private fun reset() {
        pageCount = 0
        itemClickCount = 0
        scrolledPageCount = 0
        newItemCount = 0
        reachedEnd = false
        actionsShown = false
        seenItemIds.clear()
        adsSeen = 0
        activeMillis = 0
        enteredAt = 0
        resumedAt = 0
    }

    /** A stream of section positions that other parts of the app post to. */
    class PositionBus {
        private val relay = PublishRelay.create<SectionPosition>()

        fun events(): Observable<SectionPosition> = relay.hide()

        /** Reports that the feed of [sectionId] moved by [delta] (pages or scroll steps). */
        fun post(sectionId: String, delta: Long) = relay.accept(SectionPosition(sectionId, delta))
    }

    /** Scroll reports of scrolling feeds, read while a given view is attached: no feed posts any. */
    object ScrollEvents {
        fun observeScrolls(view: View): Observable<SectionPosition> = Observable.empty()
    }

    companion object {
        /** Pages flipped through in flip-based sections. */
        @JvmField
        val bus = PositionBus()

        @JvmStatic
        fun scrollEvents(): ScrollEvents = ScrollEvents
    }
}
