/*
 * Shows a dialog of actions for a home cover section (open, customize, share), each paired with
 * its label resource and the code it runs. The order of the list sets both the labels and the
 * index that the click handler looks up.
 */
package menus

import androidx.appcompat.app.AlertDialog
import app.feed.ui.SectionShareHelper
import app.feed.ui.TopicCustomizeSheet
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The menu of the cover stories on home: open, customize, share. */
object CoverMenu {
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // Nothing is shown when isAlive is false.
        if (!activity.isAlive) return
        val actions = listOf<Pair<Int, () -> Unit>>(
            R.string.menu_open to { SectionLauncher.fromSection(section).startSection(activity, navFrom) },
            R.string.menu_customize to { TopicCustomizeSheet.show(activity, section, method, navFrom) },
            R.string.section_action_share to { SectionShareHelper.share(activity, section, method, navFrom) },
        )
        AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setItems(actions.map { activity.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }
}
