package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.gui.AdManagedView
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.util.Logger
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import reactive.EventSubject
import java.util.concurrent.TimeUnit

/**
 * Ad tracking: fires the tracking URLs of ads (impressions, clicks, views, metrics) and opens
 * their click-through links. Tracking URLs may hold macros, filled here: {timestamp}, {value},
 * {position}, {items}, {impressions}, {udid} and {session}. Impressions are also posted on
 * [adEventBus] for the screens that count them.
 */
object AdTracker {

    @JvmField
    val log: Logger = Logger.create("ads")

    /** Ads whose impression was just tracked. */
    @JvmField
    val adEventBus = EventSubject<Ad>()

    @JvmField
    val adImpressions = adEventBus

    /** Ads whose impression was just tracked, as a stream. */
    @JvmStatic
    val adEvents: Observable<Ad>
        get() = adEventBus.events()

    enum class EventType { IMPRESSION, CLICK, VIEWED, SKIPPED }

    /** The tracking event names other callers use; the values are [EventType]s. */
    object TrackingType {
        @JvmField
        val IMPRESSION = EventType.IMPRESSION
    }

    object TrackingEvent {
        @JvmField
        val IMPRESSION = EventType.IMPRESSION
    }

    object MetricType {
        @JvmField
        val IMPRESSION = EventType.IMPRESSION
    }

    object ImpressionEvent {
        @JvmField
        val IMPRESSION = EventType.IMPRESSION

        @JvmField
        val SKIPPED = EventType.SKIPPED
    }

    /**
     * A loaded ad ready to be placed in a feed: the server's [ad] and, for banner, MRAID and video
     * ads, the view built to show it ([adItemView]); native ads are shown by the feed's own cards.
     */
    class AdHolder @JvmOverloads constructor(@JvmField val ad: Ad, @JvmField var asset: Any? = null) {
        @JvmField
        var adItemView: View? = null
        @JvmField
        var fallbackAd: Ad? = null
        @JvmField
        var brandSafetyKeys: BrandSafetyKeys? = null
        @JvmField
        var flintAd: Ad? = null

        val adItem: Ad
            get() = ad

        val view: View?
            get() = adItemView

        /** The view of a banner, MRAID or video ad; only asked for where the ad has one. */
        val adView: View
            get() = checkNotNull(adItemView) { "ad ${ad.ad_id} has no view" }

        /** The view of a banner or MRAID ad. */
        val mraidView: View?
            get() = adItemView?.takeUnless { it is AdManagedView }

        /** The view of a video ad that the feed keeps playing. */
        val videoView: View?
            get() = adItemView?.takeIf { it is AdManagedView }
    }

    // Plain URL pings

    @JvmStatic
    fun trackUrl(url: String?, ad: Ad?, isFlipboardUrl: Boolean, fromBriefing: Boolean) = fire(url, ad, null, fromBriefing)

    @JvmStatic
    fun trackUrls(value: String?, type: EventType, urls: List<String>?, fromBriefing: Boolean, ad: Ad?, view: View?) =
            trackImpression(value, type, urls, fromBriefing, ad, view)

    @JvmStatic
    fun trackAdUrl(url: String?, ad: Ad?, isFlipboardUrl: Boolean, fromBriefing: Boolean) = fire(url, ad, null, fromBriefing)

    @JvmStatic
    fun trackMetricUrl(url: String?, ad: Ad?, isFlipboardUrl: Boolean, fromBriefing: Boolean) = fire(url, ad, null, fromBriefing)

    @JvmStatic
    fun trackMetric(url: String?, ad: Ad?, isFlipboardUrl: Boolean, fromBriefing: Boolean) = fire(url, ad, null, fromBriefing)

    @JvmStatic
    fun trackFlip(url: String?, ad: Ad?, isFlipboardUrl: Boolean, fromBriefing: Boolean) = fire(url, ad, null, fromBriefing)

    @JvmStatic
    fun trackMetricValue(url: String?, ad: Ad?, isFlipboardUrl: Boolean, fromBriefing: Boolean) = fire(url, ad, null, fromBriefing)

    /** Fires [url] with {value} set to [value] (a count or a duration in milliseconds). */
    @JvmStatic
    fun trackMetricValue(url: String?, value: Long, ad: Ad?, isFlipboardUrl: Boolean, extra: Map<String, String>?, fromBriefing: Boolean) =
            fire(url, ad, mapOf("value" to value.toString()) + extra.orEmpty(), fromBriefing)

    @JvmStatic
    fun trackVideoEvent(url: String?, value: Long, ad: Ad?, isFlipboardUrl: Boolean, extra: Map<String, String>?, fromBriefing: Boolean) =
            trackMetricValue(url, value, ad, isFlipboardUrl, extra, fromBriefing)

    /** Fires a "viewed" metric: how long ([durationMs]) at which position, with how many items and impressions. */
    @JvmStatic
    fun trackViewed(url: String?, durationMs: Long, position: Int?, impressions: Int?, fromBriefing: Boolean) {
        val macros = HashMap<String, String>()
        macros["value"] = durationMs.toString()
        position?.let { macros["position"] = it.toString() }
        impressions?.let { macros["impressions"] = it.toString() }
        fire(url, null, macros, fromBriefing)
    }

    @JvmStatic
    fun trackViewed(url: String?, position: Int, itemCount: Int, impressions: Int, fromBriefing: Boolean) =
            fire(url, null, mapOf("position" to position.toString(), "items" to itemCount.toString(), "impressions" to impressions.toString()),
                    fromBriefing)

    // Impressions

    /** Fires the impression of [ad]: its own value and the third-party [urls]; then tells [adEventBus]. */
    @JvmStatic
    fun trackImpression(value: String?, type: EventType, urls: List<String>?, fromBriefing: Boolean, ad: Ad?, view: View?) {
        fire(value, ad, mapOf("event" to type.name.lowercase()), fromBriefing)
        urls?.forEach { fire(it, ad, null, fromBriefing) }
        if (ad != null && type == EventType.IMPRESSION) {
            ad.impressionLogged = true
            adEventBus.post(ad)
        }
    }

    @JvmStatic
    fun trackEvent(value: String?, type: EventType, urls: List<String>?, fromBriefing: Boolean, ad: Ad?, view: View?) =
            trackImpression(value, type, urls, fromBriefing, ad, view)

    // Clicks

    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, fromBriefing: Boolean) {
        fire(clickValue, ad, null, fromBriefing)
        clickTrackingUrls?.forEach { fire(it, ad, null, fromBriefing) }
    }

    /** Click tracking within an ad session: {session} is set to [sessionId]. */
    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, sessionId: String?) {
        val macros = sessionId?.let { mapOf("session" to it) }
        fire(clickValue, ad, macros, false)
        clickTrackingUrls?.forEach { fire(it, ad, macros, false) }
    }

    /** Click of an ad shown through a GAM banner: the banner's own ad and its creative tag are logged too. */
    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, publisherAd: Any?, creativeTag: String?, fromBriefing: Boolean) {
        log.debug("click on %s (%s)", creativeTag, publisherAd)
        trackClick(clickValue, clickTrackingUrls, ad, fromBriefing)
    }

    @JvmStatic
    fun trackClickUrls(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, fromBriefing: Boolean) =
            trackClick(clickValue, clickTrackingUrls, ad, fromBriefing)

    @JvmStatic
    fun trackAdClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, fromBriefing: Boolean) =
            trackClick(clickValue, clickTrackingUrls, ad, fromBriefing)

    /** Opens the click-through [url] of [ad] from [host] and fires the ad's click value. */
    @JvmStatic
    fun trackAdClick(host: Any?, section: Section?, ad: Ad?, url: String?) {
        ad?.let { fire(it.click_value, it, null, false) }
        openAd(host as? Context, section, ad, url)
    }

    @JvmStatic
    fun trackFlintAdClick(activity: Activity?, section: Section?, ad: Ad?, url: String?) = trackAdClick(activity, section, ad, url)

    @JvmStatic
    fun handleClickUrl(activity: Activity?, section: Section?, ad: Ad?, url: String?) = openAd(activity, section, ad, url)

    @JvmStatic
    fun openClickUrl(activity: Activity?, section: Section?, ad: Ad?, url: String?) = openAd(activity, section, ad, url)

    /** Opens [url] in the browser, or in the app that handles it when the ad asks for deep links. */
    @JvmStatic
    fun openAd(context: Context?, section: Section?, ad: Ad?, url: String?) {
        if (context == null || url.isNullOrEmpty()) return
        log.debug("open ad %s of %s: %s", ad?.ad_id, section?.sectionId, url)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            log.warn("no app opens %s", url)
        }
    }

    /** The user tapped [ad]; its click value is fired. */
    @JvmStatic
    fun onAdClicked(ad: Ad?) {
        ad?.let { fire(it.click_value, it, null, false) }
    }

    /** Sends a GET to [url] with its macros filled; the answer is not read. */
    private fun fire(url: String?, ad: Ad?, macros: Map<String, String>?, fromBriefing: Boolean) {
        if (url.isNullOrBlank()) return
        var resolved = url.replace("{timestamp}", System.currentTimeMillis().toString())
                .replace("{udid}", FlipboardManager.instance.udid ?: "")
                .replace("{app}", if (fromBriefing) "briefingplus" else "flipboard")
        ad?.let { resolved = resolved.replace("{ad_id}", it.ad_id.toString()) }
        macros?.forEach { (key, value) -> resolved = resolved.replace("{$key}", Uri.encode(value)) }
        val request = try {
            Request.Builder().url(resolved).get().build()
        } catch (e: IllegalArgumentException) {
            log.warn("bad tracking url %s", resolved)
            return
        }
        Observable.fromCallable { FlipboardManager.instance.networkManager.httpClient.newCall(request).execute().close() }
                .subscribeOn(Schedulers.io())
                .timeout(30, TimeUnit.SECONDS)
                .subscribe({ log.debug("tracked %s", resolved) }, { log.debug("tracking %s failed: %s", resolved, it) })
    }
}
