/*
 * Toggles whether the user follows a section from a menu. It then confirms the change with a toast
 * and records a subscribe or unsubscribe usage event.
 */
package app.feed.ui

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Following a section from a menu. */
object AdBasePackageItem {
    /** Follows [section], or unfollows it when it is already followed, and confirms with a toast. */
    @JvmStatic
    fun followSection(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val user = FlipboardManager.instance.user
        // The follow state is read once, before the change. This way the toast text and the event
        // action describe what this call did rather than the state afterwards. For example, a
        // section followed at the start gives the unfollowed toast and an unsubscribe event.
        val following = user.isFollowing(section)
        if (following) {
            user.unfollow(section, true, navFrom, null, null)
        } else {
            user.follow(section, true, true, navFrom, null, null, null)
        }
        activity.toaster.show(activity.getString(if (following) R.string.section_unfollowed_format else R.string.section_followed_format, section.title))
        // The event carries the section's remote id, the menu method and navFrom.
        UsageEvent.create(if (following) UsageEvent.EventAction.unsubscribe else UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
