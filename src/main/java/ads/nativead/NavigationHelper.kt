package ads.nativead

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Moves between sections and into items. */
object NavigationHelper {

    /** Lets the user jump from [section] to another of their followed sections. */
    @JvmStatic
    fun openSectionNavigation(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sections = FlipboardManager.instance.user.sections.filter { it.remoteId != section.remoteId && !it.title.isNullOrEmpty() }
        if (sections.isEmpty() || !activity.isAlive) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.section_navigation_title)
            .setItems(sections.map { it.title }.toTypedArray()) { _, which ->
                SectionLauncher.fromSection(sections[which]).startSection(activity, navFrom)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Opens [item] of [section] the way a tap on its card does. */
    @JvmStatic
    fun openItem(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, promoted: Boolean) {
        val validItem = item.toValidItem() ?: return
        openItem(validItem, section, 0, null, activity, true, null, navFrom, promoted)
    }
}
