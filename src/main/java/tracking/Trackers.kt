package tracking

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AdTracker
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEventFactory

/** Usage of items being opened. */
object ItemTracker {

    /** [item] of [section] was opened at [pageIndex]; it also counts as read. */
    @JvmStatic
    fun trackItemOpened(section: Section, item: FeedItem, pageIndex: Int) {
        UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.display_item, section, item, item.service, pageIndex).submit()
        FlipboardManager.instance.markItemRead(section, item)
    }

    /** The value a section opened from [ad] reports with its usage, so the ad gets the credit. */
    @JvmStatic
    fun adTrackingValue(ad: Ad): String? = ad.impressionValue ?: ad.click_value
}

/** Screen views for the analytics service. */
object ScreenTracker {

    @JvmStatic
    fun trackScreen(activity: Activity, screenName: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }
}

/** Section usage events. */
object SectionUsage {

    @JvmStatic
    fun eventFor(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
            UsageEventFactory.create(category, action, section)
}

/**
 * The viewing session of an ad shown in a web view: when it started, when the impression was
 * recorded, how long it was shown. Reported in the ad log.
 */
class WebViewTracker private constructor(private val webView: WebView) {

    private var startedAt = 0L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
        AdTracker.log.debug("web view ad session started: %s", webView.url)
    }

    fun recordImpression() {
        AdTracker.log.debug("web view ad impression after %d ms", SystemClock.elapsedRealtime() - startedAt)
    }

    fun finish() {
        AdTracker.log.debug("web view ad session finished after %d ms", SystemClock.elapsedRealtime() - startedAt)
    }

    companion object {
        @JvmStatic
        fun create(webView: WebView): WebViewTracker = WebViewTracker(webView)
    }
}
