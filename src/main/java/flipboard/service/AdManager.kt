package flipboard.service

import android.content.Context
import app.feed.ui.BrandSafetyTargetingKeys
import app.feed.ui.destroy
import ads.nativead.BrandSafetyChecker
import ads.nativead.NativeAdHelper
import flipboard.ads.AdPlacementOptions
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.Ad
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import uh.AdQueryConfig
import java.util.SortedMap
import java.util.UUID

/** The server's answer to an ad query: the ads to try for one slot, best first. */
class AdQueryResponse {
    var success: Boolean = false
    var ads: List<Ad> = emptyList()
    /** Items to leave between two ads in this section; 0 uses the app's default. */
    var minItemsBetweenAds: Int = 0
}

/**
 * The ads of one feed. [requestAd] asks the server (`v1/flint/ads`) for the ads of the next slot
 * and loads the first that fills through [NativeAdHelper]; the loaded ad goes to [onPlaceAd],
 * whose view inserts it and calls [commitPlacement]. Placed ads are tracked as they come into
 * view, and the ones further down than the reader got are discarded when the feed is left.
 */
class AdManager @JvmOverloads constructor(
        private val context: Context,
        private val fromBriefing: Boolean,
        private val adOptions: AdPlacementOptions = AdPlacementOptions(),
        private val placedAdsProvider: () -> SortedMap<Int, AdTracker.AdHolder>,
        private val onPlaceAd: (AdTracker.AdHolder) -> Unit,
) {
    /** One id per feed visit; sent with click tracking. */
    val sessionId: String = UUID.randomUUID().toString()

    /** Adapter position of the last ad placed, -1 before the first. */
    var lastPlacedAdIndex: Int = -1
        private set

    private var placedCount = 0
    private var minItemsBetweenAds = adOptions.minItemsBetweenAds
    private var requestInFlight = false
    private val trackedAds = HashSet<Ad>()
    private val disposables = CompositeDisposable()

    /** Items to leave before the next ad in the section [sectionId]. */
    fun getAdSpacing(sectionId: String): Int = minItemsBetweenAds

    fun onAdPlaced() {
        placedCount++
    }

    /**
     * Asks for the ad of the next slot of [section]: its size in dp, how far the reader got
     * ([focusedIndex], [adOffset] items after the last ad) and the brand-safety keys of the
     * content around it. Nothing is asked while a request is running or consent is missing.
     */
    fun requestAd(section: Section, sectionId: String, widthDp: Int, heightDp: Int, focusedIndex: Int, adOffset: Int, isLandscape: Boolean,
                  floatingViewCoordinator: FloatingViewCoordinator?, brandSafetyKeys: () -> BrandSafetyTargetingKeys) {
        if (requestInFlight || !section.isAdTargetingEnabled() || !FlipboardManager.instance.networkManager.canFetch) return
        requestInFlight = true
        val keys = brandSafetyKeys()
        val slotIndex = placedCount
        disposables.add(FlipboardManager.instance.flapClient.client
                .queryAds(sectionId, slotIndex, focusedIndex, adOffset, widthDp, heightDp, isLandscape, keys.tags.toList(), keys.keywords.toList())
                .subscribeOn(Schedulers.io())
                .flatMap { response ->
                    minItemsBetweenAds = maxOf(adOptions.minItemsBetweenAds, response.minItemsBetweenAds)
                    loadAds(response.ads, section, widthDp, heightDp, slotIndex, keys)
                }
                .flatMap { holder -> checkBrandSafety(holder, section, keys) }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { requestInFlight = false }
                .subscribe({ holder ->
                    buildAdView(holder, section)
                    onPlaceAd(holder)
                }, { AdTracker.log.warn("ad request failed: %s", it) }))
    }

    /**
     * With a GAM redirect among [ads], GAM is asked and the first other ad is its header bid (served
     * when GAM has no fill); otherwise the ads are tried in order. No ads at all is a no-ad slot.
     */
    private fun loadAds(ads: List<Ad>, section: Section, widthDp: Int, heightDp: Int, slotIndex: Int,
                        keys: BrandSafetyTargetingKeys): io.reactivex.Observable<AdTracker.AdHolder> {
        val loadVast = adOptions.allowVideoAds && isVastEnabled()
        return when {
            ads.isEmpty() -> io.reactivex.Observable.just(AdTracker.AdHolder(Ad().apply { ad_type = Ad.TYPE_NO_AD; position = slotIndex }))
            ads.any { it.sub_type == Ad.SUB_TYPE_DFP_REDIRECT } ->
                NativeAdHelper.loadSingleAd(ads, widthDp, heightDp, fromBriefing, loadVast, true, AdQueryConfig(), section, null, slotIndex, keys)
            else -> NativeAdHelper.loadNetworkAds(ads, widthDp, heightDp, fromBriefing, loadVast, true, AdQueryConfig(), section, null, slotIndex, keys)
        }
    }

    /**
     * An ad that comes with brand-safety keys is only shown next to items that pass them: the
     * section's items whose URLs [keys] name as the content around the slot. Otherwise the slot
     * gets no ad.
     */
    private fun checkBrandSafety(holder: AdTracker.AdHolder, section: Section, keys: BrandSafetyTargetingKeys): io.reactivex.Observable<AdTracker.AdHolder> {
        val brandSafetyKeys = holder.brandSafetyKeys ?: return io.reactivex.Observable.just(holder)
        val neighbours = section.items.filter { it.sourceURL != null && it.sourceURL in keys.contentUrls }
        return BrandSafetyChecker.checkAllBrandSafe(neighbours, holder.ad, brandSafetyKeys)
                .andThen(io.reactivex.Observable.just(holder))
                .onErrorReturn {
                    AdTracker.log.info("ad %s dropped: %s", holder.ad.ad_id, it.message)
                    holder.destroy()
                    AdTracker.AdHolder(Ad().apply {
                        ad_type = Ad.TYPE_NO_AD
                        position = holder.ad.position
                    })
                }
    }

    /** MRAID ads (and MRAID companions) are shown in a web view built here, in the feed's activity. */
    private fun buildAdView(holder: AdTracker.AdHolder, section: Section) {
        val item = holder.ad.item
        if (holder.adItemView == null && item.isMraidAd()) {
            holder.adItemView = MraidAdItemView(context).apply { bindItem(null, section, item) }
        }
        holder.ad.dfp_companion_ad?.let { buildAdView(it, section) }
    }

    /** Records that [holder] now stands in the feed of [section]. */
    fun commitPlacement(holder: AdTracker.AdHolder, section: Section, floatingViewCoordinator: FloatingViewCoordinator?) {
        val index = placedAdsProvider().entries.firstOrNull { it.value === holder }?.key ?: return
        lastPlacedAdIndex = maxOf(lastPlacedAdIndex, index)
        holder.ad.placementIndex = index
        holder.ad.sectionId = section.sectionId
    }

    /**
     * The placed ads from just after [fromIndex] (or at it, with [inclusive]) to [toIndex]. With
     * [onlyNew], each ad is returned once only, the first time it comes into range.
     */
    fun getAdsInRange(fromIndex: Int, inclusive: Boolean, toIndex: Int, onlyNew: Boolean): Map<Int, AdTracker.AdHolder> {
        val start = if (inclusive) fromIndex else fromIndex + 1
        val result = LinkedHashMap<Int, AdTracker.AdHolder>()
        for ((index, holder) in placedAdsProvider()) {
            if (index < start || index > toIndex) continue
            if (onlyNew && !trackedAds.add(holder.ad)) continue
            result[index] = holder
        }
        return result
    }

    /** Positions of ads placed further down than [adIndex] that the reader has not reached: a newer ad replaces them. */
    fun getAdPositionsToRemove(adIndex: Int): Set<Int> =
            placedAdsProvider().keys.filter { it > adIndex && !trackedAds.any { ad -> ad.placementIndex == it } }.toSet()

    /** Forgets the ads placed after [index] and returns them, so the feed can take them out. */
    fun discardAdsAfter(index: Int): List<AdTracker.AdHolder> {
        val discarded = placedAdsProvider().filterKeys { it > index }.values.toList()
        discarded.forEach { it.destroy() }
        lastPlacedAdIndex = placedAdsProvider().keys.filter { it <= index }.maxOrNull() ?: -1
        return discarded
    }

    fun trackImpression(ad: Ad, urls: List<String>?, type: AdTracker.EventType) =
            AdTracker.trackImpression(ad.impressionValue, type, urls, fromBriefing, ad, null)

    /** Tracks [type] for [ad], with the open-measurement [verificationSession] that watched [adView], if any. */
    fun trackEvent(ad: Ad, urls: List<String>?, type: AdTracker.EventType, verificationSession: Any?, adView: android.view.View?) =
            AdTracker.trackImpression(ad.impressionValue, type, urls, fromBriefing, ad, adView)

    fun reset() {
        lastPlacedAdIndex = -1
        placedCount = 0
        trackedAds.clear()
    }

    fun destroy() {
        disposables.clear()
        placedAdsProvider().values.forEach { it.destroy() }
    }

    companion object {
        /** Whether VAST video ads may be shown: only where videos may autoplay. */
        @JvmStatic
        fun isVastEnabled(): Boolean = AutoplayPolicy.isAutoplayEnabled()

        @JvmStatic
        fun isDfpVideoEnabled(): Boolean = AutoplayPolicy.isAutoplayEnabled()
    }
}
