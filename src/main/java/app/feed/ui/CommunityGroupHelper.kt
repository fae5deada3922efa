package app.feed.ui

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section

/** Community groups: a group's table of contents lists its sections. */
object CommunityGroupHelper {
    /** Lets the user jump to one of the sections of the community group [section]. */
    @JvmStatic
    fun openToc(activity: FlipboardActivity, section: Section, navFrom: String) {
        val links = section.meta.subsections.filter { !it.title.isNullOrBlank() }
        if (links.isEmpty() || !activity.isAlive) return
        AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setItems(links.map { it.title }.toTypedArray()) { _, which ->
                SectionLauncher.fromLink(links[which], null, section).startSection(activity, navFrom)
            }
            .show()
    }
}
