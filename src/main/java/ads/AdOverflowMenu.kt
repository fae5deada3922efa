/*
 * Shows a two-option dialog over an ad card. Hiding posts an ItemHiddenMessage on the user's item
 * message bus and logs a tap event. Reporting flags the item with the server, toasts the outcome,
 * and then also hides the item and logs it. Both paths post the same hidden message and differ
 * only in the logged type.
 */
package ads

import android.view.View
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The overflow menu of an ad card: hide the ad from the feed, or report it. */
object AdOverflowMenu {

    /** The menu is offered in the main app; briefing builds show ads without it. */
    @JvmStatic
    fun isEnabled(): Boolean = !FlipboardManager.instance.isBoxer

    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section?, item: FeedItem, anchor: View) {
        // No dialog is built for a screen that is no longer alive.
        if (!activity.isAlive) return
        val options = arrayOf(activity.getString(R.string.ad_menu_hide), activity.getString(R.string.ad_menu_report))
        AlertDialog.Builder(activity)
            .setItems(options) { _, which ->
                when (which) {
                    // Index 0 is the first option, hide; any other index, here only 1, reports.
                    0 -> hide(item, section)
                    else -> report(activity, section, item)
                }
            }
            .show()
    }

    private fun hide(item: FeedItem, section: Section?) {
        FlipboardManager.instance.user.itemMessageBus.post(AppSettings.ItemHiddenMessage(item, R.string.ad_menu_hidden_message))
        log("hide_ad", section, item)
    }

    private fun report(activity: FlipboardActivity, section: Section?, item: FeedItem) {
        // The flag request runs on the IO scheduler and its result is toasted on the main thread.
        // A response whose success is false and an error both show the failure message.
        FlipboardManager.instance.flapClient.client
            .flagItem(item.id, section?.remoteId, item.sourceURL, "reportAd")
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ response ->
                activity.toaster.show(if (response.success) R.string.ad_menu_reported else R.string.ad_menu_report_failed)
            }, {
                activity.toaster.show(R.string.ad_menu_report_failed)
            })
        // The item is hidden right away, without waiting for the server's answer, so it leaves the
        // feed even when the report fails.
        FlipboardManager.instance.user.itemMessageBus.post(AppSettings.ItemHiddenMessage(item, R.string.ad_menu_hidden_message))
        log("report_ad", section, item)
    }

    /**
     * The type tells hide_ad from report_ad, and section_id is null when no section was passed.
     */
    private fun log(type: String, section: Section?, item: FeedItem) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
            .set(UsageEvent.CommonEventData.ad_id, item.id)
            .submit()
    }
}
