/*
 * Shows a list dialog of a magazine's actions, built as pairs of a string resource and an action,
 * so the tapped index picks both the label and what it does. Open, share and remove from home are
 * always listed. Edit and contributors are appended only for the magazine's author.
 */
package app.feed.ui

import ads.nativead.ActivityUtil
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The menu of a magazine on home: open, share, remove from home, and for the magazine's author
 * edit and contributors.
 */
object MagazineMenu {
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, magazine: Magazine?, method: flipboard.toolbox.usage.UsageEvent.MethodEventData, navFrom: String) {
        if (!activity.isAlive) return
        // A magazine counts as the user's own only when its author has a non-null user id equal to
        // the current user's uid. A magazine with no author never counts.
        val isAuthor = magazine?.author?.userID != null && magazine.author?.userID == FlipboardManager.instance.user.uid
        // Remove from home subscribes with empty callbacks, so neither its result nor an error is
        // reported.
        val actions = mutableListOf<Pair<Int, () -> Unit>>(
            R.string.menu_open to { SectionLauncher.fromSection(section).startSection(activity, navFrom) },
            R.string.section_action_share to { SectionShareHelper.share(activity, section, method, navFrom) },
            R.string.menu_remove_from_home to { FavoritesRepository.optOutCarouselFavorite2(section).subscribe({}, {}) },
        )
        if (isAuthor && magazine != null) {
            actions += R.string.menu_edit_magazine to { SectionActions.editMagazine(activity, section, magazine, method, navFrom) }
            actions += R.string.section_action_contributors to {
                // Contributors are opened for the magazine target, or for the remote id when there
                // is no target.
                ActivityUtil.Magazine.openContributors(activity, magazine.magazineTarget ?: magazine.remoteid, magazine.author?.title, section)
            }
        }
        AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setItems(actions.map { activity.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }
}
