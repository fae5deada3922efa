/*
 * Shows a dialog that invites the user to join a community group. On confirm it sends the join
 * request on an IO thread and handles the answer on the main thread. A success shows a toast,
 * reloads the user's magazines and logs a subscribe event. A refusal and a request error both show
 * the same error message.
 */
package app.follow

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Membership of community groups. */
object GroupMembershipHelper {
    /**
     * Explains that only members can post in the community group [section] and offers to join;
     * joining asks the server and refreshes the group.
     */
    @JvmStatic
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        // No dialog is shown for an activity that is no longer alive.
        if (!activity.isAlive) return
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.group_join_title_format, section.title))
            .setMessage(R.string.group_join_message)
            .setPositiveButton(R.string.group_join_confirm) { _, _ -> join(activity, section, navFrom) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun join(activity: FlipboardActivity, section: Section, navFrom: String) {
        // Prefers the section's magazine target and falls back to its remoteId. The same id is
        // logged as magazine_id.
        val target = section.meta.magazineTarget ?: section.remoteId
        FlipboardManager.instance.flapClient.client.joinCommunityGroup(target)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.success) {
                    activity.toaster.show(activity.getString(R.string.group_joined_format, section.title))
                    // Reloads the user's magazines after the server accepts the join.
                    FlipboardManager.instance.user.refreshMagazines()
                    UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.magazine)
                        .set(UsageEvent.CommonEventData.type, "community_group")
                        .set(UsageEvent.CommonEventData.magazine_id, target)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
                } else {
                    // The server answered but refused. The error branch below covers a request
                    // that failed outright.
                    activity.toaster.showError(activity.getString(R.string.group_join_failed))
                }
            }, {
                activity.toaster.showError(activity.getString(R.string.group_join_failed))
            })
    }
}
