/*
 * For a layout link, chooses between the Button SDK's purchase path and the caller's fallback. A
 * blank url or the remote flag turned off goes to the fallback at once. Otherwise a purchase path
 * is fetched asynchronously, with the section's remoteId as pub ref. If no path comes back or the
 * activity is finishing, the fallback runs. Otherwise the path starts and, when asked, a tap event
 * is logged. Most parameters feed only that event or the debug log.
 */
package browser

import android.app.Activity
import app.experiments.RemoteConfigFlags
import com.usebutton.sdk.Button
import com.usebutton.sdk.purchasepath.PurchasePath
import com.usebutton.sdk.purchasepath.PurchasePathListener
import com.usebutton.sdk.purchasepath.PurchasePathRequest
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

/**
 * Opens article links from section layouts in the Button SDK's browser, which supports shopping
 * links. When Button is switched off or cannot open the link, [fallback] opens it in the app's
 * own reader instead.
 */
object BrowserLauncher {

    private val log = Logger.create("browser")

    @JvmStatic
    fun openLayoutLink(
        url: String?,
        activity: Activity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        logUsage: Boolean,
        fromGroup: Boolean,
        sectionTitle: String?,
        contentType: String?,
        itemPromoted: Boolean,
        filter: UsageEvent.Filter?,
        fallback: () -> Unit
    ) {
        // A null or blank url never reaches the SDK.
        if (url.isNullOrBlank() || !RemoteConfigFlags.isButtonSdkEnabled()) {
            fallback()
            return
        }
        log.debug("open %s from %s (%s)", url, sectionTitle, navFrom)
        val request = PurchasePathRequest(url)
        // Tags the request with the section's remoteId.
        request.setPubRef(section.remoteId)
        Button.purchasePath().fetch(request, object : PurchasePathListener {
            override fun onComplete(purchasePath: PurchasePath?, throwable: Throwable?) {
                // A fetch failure is only logged, and the fallback opens the link instead.
                if (purchasePath == null || activity.isFinishing) {
                    log.debug("Button cannot open %s: %s", url, throwable)
                    fallback()
                    return
                }
                // The path starts before the usage event is built.
                purchasePath.start(activity)
                // The event is sent only when the caller asked for usage logging.
                if (logUsage) {
                    UsageEvent.create(UsageEvent.EventAction.tap_view_on_web, UsageEvent.EventCategory.item)
                        .set(UsageEvent.CommonEventData.url, url)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.target_id, item.id)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .set(UsageEvent.CommonEventData.type, contentType)
                        .set(UsageEvent.CommonEventData.item_type, if (fromGroup) "group" else "single")
                        .set(UsageEvent.CommonEventData.promoted, itemPromoted)
                        .set(UsageEvent.CommonEventData.filter, filter)
                        .submit()
                }
            }
        })
    }
}
