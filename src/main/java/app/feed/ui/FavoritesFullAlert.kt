/*
 * Shows an alert that the favorites are full, with the count formatted into its message. Accepting
 * opens a home edit sheet tagged with the favorites-full method and the given callback. Cancelling
 * just dismisses the alert.
 */
package app.feed.ui

import res.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.Franchisable
import flipboard.toolbox.usage.UsageEvent
import utils.StringUtils.format

internal fun showFavoritesFullAlert(
    activity: FlipboardActivity,
    favoritesCount: String?,
    launchHomeEditSheet: (() -> Unit)?
) {
    val title = activity.getString(StringRes.favorites_full_alert_title)
    val message = format(activity.getString(StringRes.favorites_full_alert_message_format), favoritesCount)
    val alert = Franchisable.create(
        activity,
        title,
        message
    )
    alert.setPositiveButton(StringRes.favorites_full_alert_action) {
        // The sheet is built only when the positive button is pressed, not when the alert is
        // created.
        val sheet = HomeEditSheet(activity, UsageEvent.MethodEventData.favorites_full, launchHomeEditSheet)
        sheet.show()
    }
    alert.setNegativeButton(StringRes.cancel_button)
    alert.show()
}
