/*
 * Asks the server for a short contributor-invite link to a magazine. Once the link arrives, the
 * invite text with the link appended goes to the system share chooser, and a tap_action usage
 * event of type invite_contributors is recorded.
 */
package app.feed.ui

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Invites people to contribute to a magazine. */
object InviteHelper {
    /**
     * Makes a contributor invite link for [section] on the server and shares it; [message]
     * replaces the default invite text.
     */
    @JvmStatic
    fun inviteContributors(activity: FlipboardActivity, section: Section, message: String?, navFrom: String) {
        // All of the work runs in the success callback, so nothing is shared until the link
        // arrives. The error handler is empty, so a failed request shows the user nothing.
        FlipboardManager.instance.flapClient
            .shortenSection(activity, section.remoteId, section.title, section.description, true, section.meta.magazineTarget)
            .subscribe({ (link, _) ->
                val text = (message ?: activity.getString(R.string.invite_contributors_message_format, section.title)) + "\n" + link
                // The text is the caller's message, or else the formatted default naming the
                // section, followed by a newline and the link.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.invite_contributors_title)))
                UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.magazine)
                    .set(UsageEvent.CommonEventData.type, "invite_contributors")
                    .set(UsageEvent.CommonEventData.magazine_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }, { })
    }
}
