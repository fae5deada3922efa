package ads.nativead

import android.content.Intent
import android.view.View
import androidx.annotation.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Shares items and sections through the system share sheet, with the server's short links. */
object ShareHelper {

    /**
     * Shares [item]'s link. The link is shortened by the server first; when that fails the full
     * link is shared. The views are where the menu was opened from; they are kept disabled while
     * the link is being shortened so one tap shares once.
     */
    @JvmStatic
    fun openShareMenu(
        activity: FlipboardActivity,
        anchor: View?,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        title: String?,
        secondAnchor: View?,
    ) {
        val url = item.sourceURL ?: return
        val subject = title ?: item.title
        anchor?.isEnabled = false
        secondAnchor?.isEnabled = false
        FlipboardManager.instance.flapClient.shortenURL(activity, null, url, item.id)
            .map { response -> response.result?.takeIf { response.success } ?: url }
            .onErrorReturnItem(url)
            .doFinally {
                anchor?.isEnabled = true
                secondAnchor?.isEnabled = true
            }
            .subscribe { link ->
                startChooser(activity, subject, link, R.string.share_chooser_title)
                logShare(section, navFrom, "item")
            }
    }

    /** Shares [section]'s short link; [titleRes] titles the share sheet. */
    @JvmStatic
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, description: String?, @StringRes titleRes: Int) {
        FlipboardManager.instance.flapClient
            .shortenSection(activity, section.remoteId, section.title, description ?: section.description, false, null)
            .subscribe({ (link, _) ->
                startChooser(activity, section.title, link, titleRes)
                logShare(section, navFrom, "section")
            }, { })
    }

    private fun startChooser(activity: FlipboardActivity, subject: String?, link: String, @StringRes titleRes: Int) {
        if (!activity.isAlive) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            putExtra(Intent.EXTRA_TEXT, link)
        }
        activity.startActivity(Intent.createChooser(send, activity.getString(titleRes)))
    }

    private fun logShare(section: Section?, navFrom: String, type: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.social)
            .set(UsageEvent.CommonEventData.type, "share_$type")
            .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
