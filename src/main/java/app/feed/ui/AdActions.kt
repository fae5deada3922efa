package app.feed.ui

import android.content.Context
import android.view.View
import ads.AdManager
import ads.AdOverflowMenu
import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazinePicker
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.VAST
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import verification.OmidSession

/** What a user can do with an ad card, the metrics of ad videos, and the ad placement rules. */
object AdActions {
    const val DEBUG_PREFS = "ads_debug"
    const val PREF_SHOW_INSPECTOR = "show_ad_inspector"
    const val PREF_DISABLE_BRAND_SAFETY = "disable_brand_safety"

    /** Brand-safety keys are collected from this many items around an ad. */
    const val BRAND_SAFETY_ITEM_COUNT = 3

    internal fun debugPrefs() = FlipboardManager.instance.appContext.getSharedPreferences(DEBUG_PREFS, Context.MODE_PRIVATE)

    /** Ads can be flipped into a magazine by users with an account. */
    @JvmStatic
    val isFlipIconEnabled: Boolean
        get() = !FlipboardManager.instance.user.isAnonymous()

    @JvmStatic
    fun isOverflowEnabled(): Boolean = AdOverflowMenu.isEnabled()

    /** Flips the ad [item] into one of the user's magazines, picked in the bottom sheet. */
    @JvmStatic
    fun openFlip(activity: FlipboardActivity, section: Section?, item: FeedItem?, view: View) {
        if (item == null || !activity.isAlive) return
        val picker = MagazinePicker(activity, section, item, null, "ad", { activity.bottomSheet.dismissSheet() }, false)
        activity.bottomSheet.showWithSheetView(picker.view)
    }

    /** Opens the ad's overflow menu. */
    @JvmStatic
    fun openAd(activity: FlipboardActivity, section: Section?, item: FeedItem?, view: View) {
        if (item == null) return
        AdOverflowMenu.show(activity, section, item, view)
    }

    /**
     * Reports a tap on an ad video: the ad's expand metric, the VAST click events and the
     * viewability session. Autoplay starts are not taps and report nothing.
     */
    @JvmStatic
    @JvmOverloads
    fun trackVideoClick(
        metricValues: AdMetricValues?,
        ad: Ad?,
        session: OmidSession? = null,
        trackingEvents: List<VAST.TrackingEvent>? = null,
        isAutoPlay: Boolean = false,
    ) {
        if (isAutoPlay) return
        metricValues?.tap_to_expand?.let { AdTracker.trackMetricValue(it, ad, true, false) }
        trackingEvents?.filter { it.getEvent() == "click" }?.forEach { AdTracker.trackUrl(it.getUrl(), ad, false, false) }
    }

    /** Fires the VAST quartile events reached at [percentComplete] that [fired] does not mark yet. */
    @JvmStatic
    fun trackVideoProgress(
        item: FeedItem?,
        percentComplete: Int,
        metricValues: AdMetricValues?,
        session: OmidSession?,
        durationMs: Float,
        context: Context,
        trackingEvents: List<VAST.TrackingEvent>?,
        fired: BooleanArray,
        isPageActive: Boolean,
        includeFlips: Boolean,
    ) {
        AdManager.fireQuartiles(percentComplete, trackingEvents.orEmpty(), fired)
        if (percentComplete >= 100 && includeFlips && isPageActive) {
            metricValues?.flip?.let { AdTracker.trackUrl(it, item?.flintAd, false, false) }
        }
    }

    /**
     * The key-values of an ad request: the section's ad hints, the app kind, the page, and the
     * brand-safety keys of the content around the ad. With targeting off only the app kind is sent.
     */
    @JvmStatic
    fun buildTargetingParams(
        targetingEnabled: Boolean,
        isBriefing: Boolean,
        pageIndex: Int,
        includeBrandSafety: Boolean,
        adHints: Map<String, Any>?,
        brandSafetyKeys: BrandSafetyTargetingKeys?,
    ): Map<String, Any> {
        val params = LinkedHashMap<String, Any>()
        params["app"] = if (isBriefing) "briefing" else "flipboard"
        if (!targetingEnabled) return params
        adHints?.let { params.putAll(it) }
        params["page"] = pageIndex.toString()
        if (includeBrandSafety && brandSafetyKeys != null && isBrandSafetyEnabled(isBriefing)) {
            params["brand_safety"] = "1"
            if (brandSafetyKeys.tags.isNotEmpty()) params["brand_safety_tags"] = brandSafetyKeys.tags
            if (brandSafetyKeys.keywords.isNotEmpty()) params["keywords"] = brandSafetyKeys.keywords
            if (brandSafetyKeys.adjacentTopics.isNotEmpty()) params["adjacent_topics"] = brandSafetyKeys.adjacentTopics
            if (brandSafetyKeys.contentUrls.isNotEmpty()) params["content_urls"] = brandSafetyKeys.contentUrls
            brandSafetyKeys.firstContentUrl?.let { params["turl"] = it }
            brandSafetyKeys.isFirstUrlClean?.let { params["isFirstAdjacentItemClean"] = if (it) "1" else "0" }
        }
        return params
    }

    /** Brand safety is on unless turned off in the ads debug settings. */
    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean): Boolean = !debugPrefs().getBoolean(PREF_DISABLE_BRAND_SAFETY, false)

    /** Whether this app version is at least [minVersion]; an unset minimum means the ad kind is off. */
    @JvmStatic
    fun isMinAppVersionMet(minVersion: String?, fromBriefing: Boolean): Boolean {
        if (minVersion.isNullOrBlank()) return false
        val manager = FlipboardManager.instance
        return try {
            manager.versionToLong(manager.versionName) >= manager.versionToLong(minVersion)
        } catch (e: NumberFormatException) {
            false
        }
    }
}

fun isBrandSafetyEnabled(): Boolean = AdActions.isBrandSafetyEnabled(FlipboardManager.instance.isBoxer)

fun getBrandSafetyItemCount(): Int = AdActions.BRAND_SAFETY_ITEM_COUNT

/** Whether the feed explains, in debug output, why this brand-safety ad was placed or dropped. */
fun Ad.shouldShowInspectorDebugView(): Boolean =
    item?.isBrandSafetyAd() == true && AdActions.debugPrefs().getBoolean(AdActions.PREF_SHOW_INSPECTOR, false)

/** Drops an ad that will not be shown: its view and native ad objects are released. */
fun discardAd(adHolder: AdTracker.AdHolder) = adHolder.destroy()
