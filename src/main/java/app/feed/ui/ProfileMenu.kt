/*
 * Shows a list dialog for a person's profile on home with three actions: open, share and remove
 * from home. Each action is paired with its label, so the tapped index picks both the text and the
 * action.
 */
package app.feed.ui

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The menu of a person's profile on home: open, share, remove from home. */
object ProfileMenu {
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // No menu is shown for an activity that is no longer alive.
        if (!activity.isAlive) return
        // Remove from home subscribes with empty callbacks, so the user gets no feedback on
        // success or failure.
        val actions = listOf<Pair<Int, () -> Unit>>(
            R.string.menu_open_profile to { SectionLauncher.fromSection(section).startSection(activity, navFrom) },
            R.string.section_action_share to { SectionShareHelper.share(activity, section, method, navFrom) },
            R.string.menu_remove_from_home to { FavoritesRepository.optOutCarouselFavorite2(section).subscribe({}, {}) },
        )
        AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setItems(actions.map { activity.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }
}
