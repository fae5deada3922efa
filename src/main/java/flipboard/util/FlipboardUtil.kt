package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.isContentItem

object FlipboardUtil {

    /** The items a page can show: content items the user has not hidden. */
    @JvmStatic
    fun filterDisplayableItems(items: List<FeedItem>): List<FeedItem> {
        val user = FlipboardManager.instance.user
        return items.filter { it.isContentItem() && !user.isHidden(it, true) }
    }

    /** Opens [url] in the app's web page screen, or with [externally] in the browser. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String?, externally: Boolean) {
        if (url.isNullOrBlank()) return
        if (externally) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                LinkOpener.openUrl(activity, null, url, "section")
            }
        } else {
            LinkOpener.openUrl(activity, null, url, "section")
        }
    }
}
