package tools

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import ads.nativead.ShareHelper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.MagazinePicker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The overflow menu of an item card: share, flip into a magazine, open on the web. */
object ItemMenus {
    /** [publisher], when known, titles the menu. */
    @JvmStatic
    fun showItemMenu(activity: FlipboardActivity, anchor: View, section: Section?, item: FeedItem, navFrom: String, publisher: String?) {
        if (!activity.isAlive) return
        val actions = mutableListOf<Pair<Int, () -> Unit>>(
            R.string.section_action_share to { ShareHelper.openShareMenu(activity, anchor, section, item, navFrom, null, null) },
        )
        if (!FlipboardManager.instance.user.isAnonymous()) {
            actions += R.string.section_toolbar_flip to {
                val picker = MagazinePicker(activity, section, item, null, navFrom, { activity.bottomSheet.dismissSheet() }, false)
                activity.bottomSheet.showWithSheetView(picker.view)
            }
        }
        item.sourceURL?.let { url ->
            actions += R.string.item_menu_view_on_web to {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    activity.toaster.showError(activity.getString(R.string.item_menu_no_browser))
                }
            }
        }
        AlertDialog.Builder(activity)
            .setTitle(publisher ?: item.title)
            .setItems(actions.map { activity.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }
}
