package flipboard.gui.section.item

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/**
 * The rate-the-app page of the flip reader: offered to a user who has opened the app at least
 * [MIN_LAUNCHES] times and has not answered yet ("rate_state" unset), after [PAGE_INDEX] pages
 * of a section.
 */
object RateMe {
    const val TYPE = "rateMe"
    const val MIN_LAUNCHES = 5
    const val PAGE_INDEX = 3

    @JvmStatic
    fun shouldShow(): Boolean {
        val manager = FlipboardManager.instance
        return manager.prefs.getString("rate_state", null) == null && manager.launchCount >= MIN_LAUNCHES
    }

    /** [groups] with the rate page after [PAGE_INDEX] pages, when it is due and the section is long enough. */
    @JvmStatic
    fun withRatePage(groups: List<Group>): List<Group> {
        if (groups.size <= PAGE_INDEX || groups.any { page -> page.items.any { it.type == TYPE } } || !shouldShow()) return groups
        val template = SectionPageTemplate().apply {
            name = TYPE
            areas = listOf(SectionPageTemplate.Area())
        }
        return groups.toMutableList().apply { add(PAGE_INDEX, Group(template, listOf(FeedItem(TYPE)), hideHeader = true)) }
    }

    /** Counts a showing of the rate page; the answer events report the count. */
    @JvmStatic
    fun onShown() {
        val prefs = FlipboardManager.instance.prefs
        prefs.edit().putInt("rate_me_shown_count", prefs.getInt("rate_me_shown_count", 0) + 1).apply()
    }
}
