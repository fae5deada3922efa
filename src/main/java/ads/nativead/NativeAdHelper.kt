/*
 * Turns server-supplied Ad entries into loaded AdTracker.AdHolder values by issuing Google Mobile
 * Ads requests and reporting the outcome through RxJava observables. loadSingleAd and
 * loadNetworkAds pick or chain the candidate ads and turn any final failure into a holder marked
 * "no-ad". Both go through loadAdObservable, which reads the advertising-ID state off the main
 * thread, builds targeting key-values and dispatches by ad type: to FacebookAds, a banner-only
 * request, a unified native-plus-banner request, or a direct pass-through. loadUnifiedAd registers
 * several format handlers on one AdLoader. The handler whose format is served pushes the holder
 * into a serialized PublishSubject, which errors after the configured timeout. attachAdHolder then
 * links the holder to its feed items, wrapping plain items in a "native-ad" item.
 */
package ads.nativead

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.app.PrivacyConsent
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdTracker
import flipboard.service.AppConfig
import flipboard.service.AutoplayPolicy
import flipboard.service.FlipboardManager
import flipboard.service.GamOverrides
import flipboard.service.PreferenceStore
import flipboard.service.Section
import flipboard.service.SharedPrefs
import flipboard.service.StreamClient
import flipboard.util.DeviceCapabilities
import flipboard.util.Tracing
import app.feed.ui.AdActions
import app.feed.ui.BrandSafetyTargetingKeys
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import mj.AppUtils
import utils.ViewUtils
import rx.ObserverAdapter
import qj.ValueHolder
import app.experiments.Experiments
import uh.AdQueryConfig
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.reactivex.Observable

object NativeAdHelper {

    /**
     * Banner-only request through AdManagerAdView. If dfpAdSizes is null or empty, nothing is
     * requested; the error is reported with logNonFatal and returned. amazonTamParams are merged
     * into the request targeting by buildAdRequest.
     */
    @JvmStatic fun loadDfpMraidAd(adHolder: AdTracker.AdHolder, section: Section?, fromBriefing: Boolean, dfpAdSizes: List<DfpAdSize>? = null, amazonTamParams: Map<String, Any>? = null): Observable<AdTracker.AdHolder> {
        Tracing.trace("NativeAdHelper:handleDfpMraidAd")
        AdTracker.log.d("[ Loading DFP banner ad... ]")

        // The override is a comma-separated list indexed by ad position. The modulo keeps the
        // index non-negative: with 3 units, position -1 gives (-1 % 3 + 3) % 3 = 2, and position 4
        // gives 1.
        GamOverrides.getGamAdUnitOverride()?.split(",")?.let {
            adHolder.ad.item.setDfp_unit_id(it[(adHolder.ad.position % it.size + it.size) % it.size])
        }
        AdTracker.log.d("DFP request info: Unit ID: ${adHolder.ad.item.getDfp_unit_id()}, Banner ad sizes: ${dfpAdSizes?.joinToString(transform = AdSizeFormatter)}")

        // The SDK listeners below push into this subject. toSerialized lets those calls arrive
        // from different threads without overlapping.
        val adObservable: Subject<AdTracker.AdHolder> = PublishSubject.create<AdTracker.AdHolder>().toSerialized()

        if (ViewUtils.isNotNullOrEmpty(dfpAdSizes)) {
            var adView : AdManagerAdView? = AdManagerAdView(FlipboardManager.instance.appContext)
            adView!!.adUnitId = adHolder.ad.item.getDfp_unit_id()
            dfpAdSizes?.let {
                adView!!.setAdSizes(*it.map { dfpAdSize ->  AdSize(dfpAdSize.width, dfpAdSize.height) }.toTypedArray())
            }

            // Measured from just before loadAd. Both callbacks add the elapsed time to
            // loadingTime, so it accumulates: an ad already at 120 ms whose request takes 300 ms
            // ends at 420 ms.
            var startTime = System.currentTimeMillis()

            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: LoadAdError) {
                    AdTracker.log.d("DFP banner ad failed to load (${errorCode.code})")

                    adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                    // The failure is only forwarded while the subject has a subscriber. Otherwise
                    // the callback just records the time.
                    if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP Ad failed to load, error code ${errorCode.code}"))
                    }
                }

                override fun onAdLoaded() {
                    AdTracker.log.d("DFP banner ad loaded, ad size: ${adView?.adSize}")

                    adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                    adHolder.ad.setMediationAdapterClassName(adView!!.responseInfo?.mediationAdapterClassName ?: "")
                    // Replaces the requested size list with the single size actually served, for
                    // example [300x250, 300x600] becomes [300x250].
                    adHolder.ad.item.setDfp_ad_sizes(listOf(DfpAdSize(adView!!.adSize!!.width, adView!!.adSize!!.height)))

                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"

                    val publisherAdItemView = PublisherAdItemView(FlipboardManager.instance.appContext)
                    publisherAdItemView.fromBriefing = fromBriefing
                    publisherAdItemView.publisherAdView = adView!!
                    // The view is bound before attachAdHolder, so the holder already carries its
                    // adItemView when it is linked to the feed item and emitted.
                    publisherAdItemView.bindItem(null, section, adHolder.ad.item)
                    adHolder.adItemView = publisherAdItemView

                    // The holder is linked to its items before onNext, so subscribers receive a
                    // fully linked holder.
                    attachAdHolder(adHolder)
                    adObservable.onNext(adHolder)
                    adObservable.onComplete()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    adHolder.ad.item?.let {
                        AdTracker.trackClick(it.clickValue, it.clickTrackingUrls, it.flintAd, fromBriefing)
                    }
                }
            }

            adView!!.loadAd(buildAdRequest(amazonTamParams))

        } else {
            val exception = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            logNonFatal(exception)
            return Observable.error(exception)
        }

        // The timeout covers the whole wait for a callback. A TimeoutException is logged as
        // non-fatal and still passed downstream, because doOnError does not consume the error.
        val timeout = GamOverrides.getConfig().getDfpMraidAdsTimeoutSeconds()
        return adObservable
                .timeout(timeout, TimeUnit.SECONDS)
                .doOnError { e ->
                    if (e is TimeoutException) {
                        logNonFatal(e, "DFP request timed out after $timeout seconds")
                    }
                }
    }


    /**
     * Requests the first "dfp_redirect" ad and passes the first other ad as fallbackAd for header
     * bidding. When there is no redirect ad, a synthetic Ad with ad_type "no-ad" is requested
     * instead.
     */
    @JvmStatic fun loadSingleAd(ads: List<Ad>, width: Int, height: Int, fromBriefing: Boolean, loadVastVideo: Boolean, ngl: Boolean, adQueryConfig: AdQueryConfig, section: Section? = null, item: FeedItem? = null, slotIndex: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdTracker.AdHolder> {
        val ad = ads.firstOrNull {
                // pick out the ad backfilled by flint
                it.sub_type != "dfp_redirect"
            }

        val selectedAd = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply {
            ad_type = "no-ad"
        }

        return ViewUtils.applySchedulers(loadAdObservable(
                ad = selectedAd,
                width = width,
                height = height,
                fromBriefing = fromBriefing,
                loadVastVideo = loadVastVideo,
                ngl = ngl,
                adQueryConfig = adQueryConfig,
                section = section,
                item = item,
                supportsTam = isAmazonTamEnabled(fromBriefing),
                slotIndex = slotIndex,
                fallbackAd = ad,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys
        ).onErrorReturn {
            // Any error becomes a holder around the first entry of ads, marked "no-ad". With an
            // empty list, first() throws here instead.
            fallbackToNoAd(ads, it)
        })
    }

    /**
     * Tries the ads in list order until one loads. ads must not be empty, because ads[0] is read
     * unconditionally.
     */
    @JvmStatic fun loadNetworkAds(ads: List<Ad>, width: Int, height: Int, fromBriefing: Boolean, loadVastVideo: Boolean, ngl: Boolean, adQueryConfig: AdQueryConfig, section: Section? = null, item: FeedItem? = null, slotIndex: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdTracker.AdHolder> {
        // When the config flag is set, strips verification scripts from every input ad in place,
        // before any request is built.
        if (AppConfig.getSettings().getDisableOpenMeasurementSDK()) {
            ads.forEach {
                it.vendor_verification_scripts = null
                it.opensdk_preembedded = false
            }
        }

        val isTamEnabled = isAmazonTamEnabled(fromBriefing)
        var selectedObservable = loadAdObservable(ads[0], width, height, fromBriefing, loadVastVideo, ngl, adQueryConfig, section, item, slotIndex = slotIndex, supportsTam = isTamEnabled, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
        // The chained observables are cold. With ads A, B and C, B only starts after A errors, and
        // C only after B errors. If C also fails, fallbackToNoAdNetwork returns ads[0] marked
        // "no-ad".
        for (i in 1 until ads.size) {
            val nextObservable = loadAdObservable(ads[i], width, height, fromBriefing, loadVastVideo, ngl, adQueryConfig, section, item,  slotIndex = slotIndex, supportsTam = isTamEnabled, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
            // fall back to the next ad when this ad fails to load
            selectedObservable = selectedObservable.onErrorResumeNext(nextObservable)
        }

        return ViewUtils.applySchedulers(selectedObservable
                .onErrorReturn {
                    fallbackToNoAdNetwork(ads, it)
                })
    }

    /**
     * Cold per-ad pipeline. The advertising-ID lookup runs on the IO scheduler, then everything
     * after flatMap runs on the main thread: targeting is built, a loader is chosen, and
     * brand-safety keys are optionally fetched.
     */
    private fun loadAdObservable(ad: Ad,
                                 width: Int,
                                 height: Int,
                                 fromBriefing: Boolean,
                                 loadVastVideo: Boolean,
                                 ngl: Boolean,
                                 adQueryConfig: AdQueryConfig = AdQueryConfig(),
                                 section: Section? = null,
                                 item: FeedItem? = null,
                                 overrideUnitId: Boolean = true,
                                 supportsTam: Boolean = false,
                                 slotIndex: Int = -1,
                                 fallbackAd: Ad? = null,
                                 brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdTracker.AdHolder> {

        // Produces a ValueHolder of "1" when limit-ad-tracking is on and "0" when it is off. The
        // holder contains null when the ID itself is null or the lookup throws, and in that case
        // no limit_ad_tracking key is sent.
        return ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(Observable.just(0)).map {
            // Fetch advertising ID asynchronously.
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                if (adInfo != null) {
                    if (adInfo.getId() != null) {
                        //Advertising ID is available
                        ValueHolder<String?>(if (adInfo.isLimitAdTrackingEnabled) "1" else "0")
                    } else {
                        ValueHolder<String?>(null)
                    }
                } else {
                    null
                }
            } catch (ex: Exception) {
                // advertising ID is not available on the current device
                ValueHolder<String?>(null)
            }
        }).flatMap { advertisingIdResult ->
            AdTracker.log.d("Ad position: $slotIndex, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")
            // Both ads get the slot index before any loader runs. The unit-override modulo in
            // loadDfpMraidAd and loadUnifiedAd reads this position.
            ad.position = slotIndex
            fallbackAd?.position = slotIndex

            val adHolder = AdTracker.AdHolder(ad)
            // Ad hints on the item take precedence over the section's hints.
            val adHints = (item?.adhints ?: section?.meta?.adHints)
            val adUnit = adHints?.let { findDfpUnit(it) }
            val supportedAdSizes = getSupportedAdSizes(width, height, adQueryConfig, fromBriefing)
            // toMutableMap copies the unit's key-values, so the puts below never change the
            // AdUnit's own map.
            val targetingKeyValues: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()

            targetingKeyValues["ngl"] = if (ngl) "1" else "0"

            advertisingIdResult?.value?.let {
                targetingKeyValues["limit_ad_tracking"] = it
            }

            targetingKeyValues["ad_position"] = slotIndex
            // VAST video is allowed only when the autoplay policy, the device capability and the
            // caller all permit it.
            val shouldLoadVastVideo = AutoplayPolicy.isAutoplayEnabled() && DeviceCapabilities.supportsVideoAutoplay() && loadVastVideo
            var shouldSendHeaderBidding = false
            if (shouldLoadVastVideo == true) {
                targetingKeyValues["autoplay_video_ok"] = "1"
            } else {
                targetingKeyValues["autoplay_video_ok"] = "0"
            }

            // add ad to header bidding params
            fallbackAd?.let { flintAd ->
                val flcpm = flintAd.flcpm
                if (flcpm != null) {
                    AdTracker.log.d("flint header bidding: flcpm $flcpm ad_type ${flintAd.ad_type} sub_type ${flintAd.sub_type} ")
                    //filter flint ad by its VAST support
                    if (!(flintAd.isVast() && !shouldLoadVastVideo)) {
                        targetingKeyValues["FLCPM"] = GamOverrides.flcpmOverride() ?: flcpm
                        shouldSendHeaderBidding = true
                    }
                }

                // flint_bidder and flint_ad_id are sent whenever they are present, even when the
                // FLCPM bid above was skipped.
                flintAd.flint_bidder?.let {
                    targetingKeyValues["flint_bidder"] = it
                }

                flintAd.flint_ad_id?.let {
                    targetingKeyValues["flint_ad_id"] = it
                }
            }

            // Add Brand Safety key-values and lists
            if (AdActions.isBrandSafetyEnabled(fromBriefing)) {
                targetingKeyValues["brand_safety"] = "1"
            }

            // Lists are stored as collections, and buildAdRequest later sends each one as a list
            // of strings. Empty lists are left out entirely.
            brandSafetyTargetingKeys?.let { brandSafetyKeys ->
                // Add Brand Safety tags, keywords, topics and urls directly to GAM ad request
                if (brandSafetyKeys.tags.isNotEmpty()) {
                    targetingKeyValues["brand_safety_tags"] = brandSafetyKeys.tags
                }
                if (brandSafetyKeys.keywords.isNotEmpty()) {
                    targetingKeyValues["keywords"] = brandSafetyKeys.keywords
                }
                if (brandSafetyKeys.adjacentTopics.isNotEmpty()) {
                    targetingKeyValues["adjacent_topics"] = brandSafetyKeys.adjacentTopics
                }
                if (brandSafetyKeys.contentUrls.isNotEmpty()) {
                    targetingKeyValues["content_urls"] = brandSafetyKeys.contentUrls
                }
                brandSafetyKeys.firstContentUrl?.let {
                    targetingKeyValues["turl"] = it
                }
                brandSafetyKeys.isFirstUrlClean?.let {
                    targetingKeyValues["isFirstAdjacentItemClean"] = if (it) "1" else "0"
                }
            }

            // The branches are tested in order and the first match wins, so a Facebook ad never
            // reaches the type checks below.
            val resultObservable: Observable<AdTracker.AdHolder> = when {
                ad.isFacebookAd() -> {
                    FacebookAds.loadFacebookAd(adHolder, fromBriefing)
                }
                ad.ad_type.equals("standard") && ad.item.isMraidAdx() -> {
                    loadDfpMraidAd(adHolder, section, fromBriefing, supportedAdSizes)
                }
                ad.ad_type.equals("native") && ad.item.isNativeAdx() -> {
                    loadUnifiedAd(adHolder, section, fromBriefing, width, height, targetingParams = targetingKeyValues)
                }
                // A redirect needs a unit id, either from the ad hints or already on the item.
                // When overrideUnitId is true, the hint's unit replaces the item's own id.
                ad.ad_type.equals("native") && ad.item?.isDfpRedirect() == true && (adUnit != null || ad.item.getDfp_unit_id() != null) -> {
                    if (overrideUnitId && adUnit != null) {
                        adHolder.ad.item.setDfp_unit_id(adUnit.unit_id)
                    }

                    // A TAM bid is requested only when TAM is enabled and 300x250 is among the
                    // supported sizes. Otherwise the same unified request goes out without TAM
                    // keys.
                    if (supportsTam) {
                        val is300x250 = supportedAdSizes.any { it.width == 300 && it.height == 250 }
                        if (is300x250) {
                            var startTime = System.currentTimeMillis()
                            ViewUtils.subscribeOnIo(amazonTamRequestObservable()).flatMap { tamCustomTargetingKeyValues ->
                                ad.loadingTime += System.currentTimeMillis() - startTime
                                // In the + merge the right-hand map wins, so app targeting keys
                                // override TAM keys with the same name. The wait for TAM is added
                                // to the ad's loadingTime before the request starts.
                                loadUnifiedAd(adHolder, section, fromBriefing, width, height, supportedAdSizes, tamCustomTargetingKeyValues + targetingKeyValues, adQueryConfig.promotedCollectionEnabled, if (shouldSendHeaderBidding) fallbackAd else null, overrideUnitId)
                            }
                        } else {
                            loadUnifiedAd(adHolder, section, fromBriefing, width, height, supportedAdSizes, targetingKeyValues, adQueryConfig.promotedCollectionEnabled, if (shouldSendHeaderBidding) fallbackAd else null, overrideUnitId)
                        }
                    } else {
                        loadUnifiedAd(adHolder, section, fromBriefing, width, height, supportedAdSizes, targetingKeyValues, adQueryConfig.promotedCollectionEnabled, if (shouldSendHeaderBidding) fallbackAd else null, overrideUnitId)
                    }
                }
                // Valid first-party ads need no network request and are emitted at once. VAST ads
                // are refused when loadVastVideo is false, and that error lets loadNetworkAds move
                // on to the next ad.
                ad.isValid() && !ad.isThirdPartyNetworkAd() -> {
                    if (ad.isVast() && !loadVastVideo) {
                        Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    } else {
                        attachAdHolder(adHolder)
                        Observable.just(adHolder)
                    }
                }
                else -> Observable.error(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
            }

            // When the ad names a brandsafety list, the holder is only emitted after the keys are
            // fetched and attached. An error from that fetch fails the whole load.
            resultObservable.flatMap { resultHolder ->
                if (ad.brandsafety.isNullOrBlank()) {
                    Observable.just(resultHolder)
                } else {
                    StreamClient.getBrandSafetyKeys(ad.brandsafety!!).doOnNext { brandSafetyKeys ->
                        resultHolder.brandSafetyKeys = brandSafetyKeys
                    }.map {
                        resultHolder
                    }
                }
            }
        }
    }

    /**
     * One-shot request for a 300x250 bid. A failure emits an empty map and completes instead of
     * erroring, so the caller's ad request still goes out, just without TAM keys.
     */
    @JvmStatic fun amazonTamRequestObservable(): Observable<Map<String, Any>> {
        return Observable.create<Map<String, Any>> { emitter ->
            val dtbAdRequest = DTBAdRequest()
            PrivacyConsent.getUsPrivacyString()?.let {
                dtbAdRequest.putCustomTarget("us_privacy", it)
            }

            // The slot id string is chosen by FlipboardManager.instance.isBoxer.
            val dtbLoadAdSize = DTBAdSize(300, 250, if (FlipboardManager.instance.isBoxer) {
                "AMAZON_TAM_SLOT_UUID_1"
            } else {
                "AMAZON_TAM_SLOT_UUID_2"
            })

            dtbAdRequest.setSizes(dtbLoadAdSize)
            dtbAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    AdTracker.log.d("Amazon TAM request failed, error: ${adError.message}")
                    emitter.onNext(emptyMap())
                    emitter.onComplete()
                }

                override fun onSuccess(adResponse: DTBAdResponse) {
                    // On success, these custom parameters are emitted unchanged as targeting
                    // key-values for the caller to merge.
                    val amazonTamParams = adResponse.defaultDisplayAdsRequestCustomParams
                    AdTracker.log.d("Amazon TAM request loaded, custom parameters: ${amazonTamParams.entries.joinToString(transform = HeaderFormatter)}")
                    emitter.onNext(amazonTamParams)
                    emitter.onComplete()
                }
            })
        }
    }

    /**
     * Falls back to a banner-only loadDfpMraidAd when the native minimum app version is not met.
     * In that case targetingParams are forwarded as its extra targeting.
     */
    @JvmStatic fun loadUnifiedAd(adHolder: AdTracker.AdHolder, section: Section?, fromBriefing: Boolean, width: Int, height: Int, dfpAdSizes: List<DfpAdSize>? = null, targetingParams: Map<String, Any>? = null, isPromotedEnabled: Boolean = false, fallbackAd: Ad? = null, overrideUnitId: Boolean = true): Observable<AdTracker.AdHolder> {
        val minVersion = if (fromBriefing) GamOverrides.getConfig().getDFPMinAppVersionNativeBriefing() else GamOverrides.getConfig().getDFPMinAppVersionNative()
        if (!AdActions.isMinAppVersionMet(minVersion, fromBriefing)) {
            return loadDfpMraidAd(adHolder, section, fromBriefing, dfpAdSizes, targetingParams)
        }

        AdTracker.log.d("[ Loading DFP ad using native + banner unified request ... ]")
        val adObservable: Subject<AdTracker.AdHolder> = PublishSubject.create<AdTracker.AdHolder>().toSerialized()

        // Applies the same position-modulo unit override as loadDfpMraidAd. It is skipped when
        // overrideUnitId is false, as it is for promoted units.
        if (overrideUnitId) {
            val dfpUnitIds = GamOverrides.getGamAdUnitOverride()?.split(",")
            if (dfpUnitIds != null) {
                adHolder.ad.item.setDfp_unit_id(dfpUnitIds[(adHolder.ad.position % dfpUnitIds.size + dfpUnitIds.size) % dfpUnitIds.size])
            }
        }

        AdTracker.log.d("DFP request info: Unit ID: ${adHolder.ad.item.getDfp_unit_id()}, Banner ad sizes: ${dfpAdSizes?.joinToString(transform = AdSizeListFormatter)}")
        // Every handler registered here shares one holder and one subject. Whichever served
        // format's handler runs calls onNext and then onComplete.
        val adBuilder = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.getDfp_unit_id()).withNativeAdOptions(buildNativeAdOptions()).apply {
            addNativeAd(this, adHolder, adObservable)

            if (AdActions.isMinAppVersionMet(if (fromBriefing) GamOverrides.getConfig().getDFPMinAppVersionNativeCustomTemplateBriefing() else GamOverrides.getConfig().getDFPMinAppVersionNativeCustomTemplate(), fromBriefing)) {
                addCustomTemplateAd(this, adHolder, adObservable)
            }

            if (AdActions.isMinAppVersionMet(GamOverrides.getConfig().getDFPMinAppVersionPromotedStoryboardCustomTemplate(), false)) {
                addPromotedStoryboardTemplate(this, adHolder, adObservable, width, height)
            }

            if (isPromotedEnabled && AdActions.isMinAppVersionMet(GamOverrides.getConfig().getDFPMinAppVersionPromotedCollectionCustomTemplate(), fromBriefing)) {
                addPromotedCollectionTemplate(this, adHolder, adObservable, width, height)
            }

            val fsaMinVersion = GamOverrides.getConfig().getDFPMinAppVersionFSACustomTemplate()
            // The FSA template is only registered when the size list includes 1x1.
            val hasFsaSize = dfpAdSizes?.any { dfpAdSize -> dfpAdSize.width == 1 && dfpAdSize.height == 1 } ?: false
            if (hasFsaSize && AdActions.isMinAppVersionMet(fsaMinVersion, fromBriefing)) {
                addFsaTemplateAd(this, adHolder, adObservable)
            }

            // The header-bidding template is registered only when a fallback ad was passed in.
            fallbackAd?.let {
                addHeaderBiddingTemplate(this, adObservable, it)
            }

            // The banner handler is registered only when a size list was passed in. The size list
            // passed can be empty.
            dfpAdSizes?.let {
                addBannerAdView(this, it, adHolder, section, adObservable, fromBriefing)
            }
        }

        var startTime = System.currentTimeMillis()

        adBuilder.withAdListener(object : AdListener() {
            // When fallbackAd is set, a failed request serves that ad in a new holder instead of
            // erroring. Without fallbackAd, it errors only while the subject has a subscriber.
            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                AdTracker.log.d("DFP ad request failed to load, error code (${errorCode.code})")

                adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                if (adObservable.hasObservers()) {
                    fallbackAd?.let {
                        AdTracker.log.d("We serve Flint ad instead")
                        val adHolder = AdTracker.AdHolder(it)
                        attachAdHolder(adHolder)

                        // Record that the Flint ad was served because GAM returned no fill
                        if (errorCode.code == AdRequest.ERROR_CODE_NO_FILL) {
                            // For example, a no-fill with flcpm 1.5 records "GAM_nofill_1.5".
                            // Other error codes leave impressionReason unchanged.
                            it.impressionReason = "GAM_nofill_${it.flcpm}"
                        }
                        adObservable.onNext(adHolder)
                        adObservable.onComplete()
                    } ?: apply {
                        if (adObservable.hasObservers()) {
                            adObservable.onError(IOException("DFP ad request failed to load, error code (${errorCode.code})"))
                        }
                    }
                }
            }

            override fun onAdImpression() {}

            // Tracks the click with the holder ad's click value and tracking URLs.
            override fun onAdClicked() {
                val adValue = adHolder.ad
                AdTracker.trackClick(adValue.click_value, adValue.click_tracking_urls, adHolder.ad, fromBriefing)
            }

            // Adds the same elapsed time to the fallback ad as well. It also keeps the fallback on
            // the holder, so it stays reachable when the request loads.
            override fun onAdLoaded() {
                val adLoadingTime = (System.currentTimeMillis() - startTime)
                adHolder.ad.loadingTime += adLoadingTime
                fallbackAd?.let {
                    it.loadingTime += adLoadingTime
                    adHolder.fallbackAd = it
                }
            }
        }).build()

        // The request carries all targeting, including the app-level keys buildAdRequest adds.
        adBuilder.build().loadAd(buildAdRequest(targetingParams))

        val timeout = GamOverrides.getConfig().getDfpMraidAdsTimeoutSeconds()
        return adObservable
                .timeout(timeout, TimeUnit.SECONDS)
                .doOnError { e ->
                    if (e is TimeoutException) {
                        logNonFatal(e, "DFP request timed out after $timeout seconds")
                    }
                }
    }

    /**
     * Points the item, and each child of a group item, at the holder. A non-group item that is not
     * video, MRAID or MRAID-AdX is replaced on the ad by a "native-ad" wrapper.
     */
    private fun attachAdHolder(adHolder: AdTracker.AdHolder) {
        adHolder.ad.item?.also { feedItem ->
            feedItem.adHolder = adHolder
            if (feedItem.isGroup) {
                feedItem.items?.forEach {
                    it.adHolder = adHolder
                }
            } else {
                if (!feedItem.isVideoAd() && !feedItem.isMraidAd() && !feedItem.isMraidAdx()) {
                    adHolder.ad.item = buildWrapperItem(feedItem, adHolder)
                }
            }
        }
    }

    /**
     * The wrapper keeps the inner item's id and template ad. It refers back to the inner item,
     * whose caret icon is hidden.
     */
    private fun buildWrapperItem(feedItem: FeedItem, adHolder: AdTracker.AdHolder): FeedItem {
        feedItem.hideCaretIcon = true
        return FeedItem().apply {
            type = "native-ad"
            refersTo = feedItem
            id = feedItem.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = feedItem.dfpNativeCustomTemplateAd
        }
    }

    private fun addPromotedCollectionTemplate(builder: AdLoader.Builder, adHolder: AdTracker.AdHolder, adObservable: Subject<AdTracker.AdHolder>, width: Int, height: Int): AdLoader.Builder {
        return builder.forCustomFormatAd("11863184",
                { nativeCustomTemplateAd -> onPromotedCollectionLoaded(adObservable, adHolder, width, height, nativeCustomTemplateAd) },
                { ad, label -> onPromotedCollectionTap(ad, label) }
        )
    }

    /**
     * Template text fields go through sanitizeValue, so "_" or blank become null. Without a
     * collection name, the subject errors immediately.
     */
    private fun onPromotedCollectionLoaded(adObservable: Subject<AdTracker.AdHolder>,
                                           adHolder: AdTracker.AdHolder,
                                           width: Int,
                                           height: Int,
                                           ad: NativeCustomFormatAd
    ) {
        AdTracker.log.d("DFP promoted collection ad loaded")
        val adUnitsId = ad.getText("FSAUnitID")?.toString()?.sanitizeValue()
        val collectionName = ad.getText("collection")?.toString()?.sanitizeValue()
        val lineItemId = ad.getText("LineItemID")?.toString()?.sanitizeValue()
        val filter = ad.getText("Filter")?.toString()?.sanitizeValue()
        val lang = ad.getText("Lang")?.toString()?.sanitizeValue()
        AdTracker.log.d("Promoted Collection data: $collectionName [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")

        if (collectionName != null) {
            // make the request to lookup the collection
            ViewUtils.subscribeOnIo(StreamClient.loadPromotedCollectionStream(collectionName, lineItemId, filter, lang))
                    .doOnNext { stream ->
                        onPromotedCollectionStream(adHolder, ad, lineItemId, adUnitsId, adObservable, width, height, stream)
                    }
                    .doOnError { error ->
                        adObservable.onError(error)
                    }
                    .subscribe(ObserverAdapter())
        } else {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        }
    }

    private fun onPromotedCollectionStream(adHolder: AdTracker.AdHolder,
                                           ad: NativeCustomFormatAd,
                                           lineItemId: String?,
                                           adUnitsId: String?,
                                           adObservable: Subject<AdTracker.AdHolder>,
                                           width: Int,
                                           height: Int,
                                           stream: FeedItemStream
    ) {
        // Uses the first group item in the stream that has children. When there is none, the ad
        // fails with "no collection is returned".
        val collection = stream.getStream()
                ?.firstOrNull { it.isGroup && ViewUtils.isNotNullOrEmpty(it.items) }
        if (collection != null) {
            adHolder.ad.item = applyPromotedFields(collection, ad)
            adHolder.ad.lineItemId = lineItemId
            adHolder.ad.franchiseId = collection.remoteid
            adHolder.ad.franchiseType = collection.type
            attachAdHolder(adHolder)

            // With an FSA unit id, the holder is emitted only after that companion unit loads. A
            // companion failure drops the whole promoted collection.
            if (adUnitsId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                ViewUtils.applySchedulers(loadPromotedUnit(null, adUnitsId, width, height))
                        .doOnNext { companion ->
                            adHolder.ad.dfp_companion_ad = companion
                            adObservable.onNext(adHolder)
                            adObservable.onComplete()
                        }
                        .doOnError { e ->
                            AdTracker.log.d("promoted collection FSA failed to load, dropping promoted collection")
                            adObservable.onError(e)
                        }
                        .subscribe(ObserverAdapter())
            }
        } else {
            adObservable.onError(IllegalStateException("no collection is returned"))
        }
    }

    private fun onPromotedCollectionTap(ad: NativeCustomFormatAd, label: String) {
        AdTracker.log.d("DFP tap on custom template, label: $label")
    }

    private fun addPromotedStoryboardTemplate(builder: AdLoader.Builder, adHolder: AdTracker.AdHolder, adObservable: Subject<AdTracker.AdHolder>, width: Int, height: Int): AdLoader.Builder {
        return builder.forCustomFormatAd("11917292",
                { nativeCustomTemplateAd -> onPromotedStoryboardLoaded(adObservable, adHolder, width, height, nativeCustomTemplateAd) },
                { ad, label -> onPromotedStoryboardTap(ad, label) }
        )
    }

    private fun onPromotedStoryboardLoaded(adObservable: Subject<AdTracker.AdHolder>,
                                           adHolder: AdTracker.AdHolder,
                                           width: Int,
                                           height: Int,
                                           ad: NativeCustomFormatAd
    ) {
        AdTracker.log.d("DFP promoted storyboard ad loaded")
        // This template reads "FSAUnitsID", while the collection template reads "FSAUnitID".
        val adUnitsId = ad.getText("FSAUnitsID")?.toString()?.sanitizeValue()
        val storyboardName = ad.getText("StoryBoard")?.toString()?.sanitizeValue()
        val lineItemId = ad.getText("LineItemID")?.toString()?.sanitizeValue()
        val filter = ad.getText("Filter")?.toString()?.sanitizeValue()
        val lang = ad.getText("Lang")?.toString()?.sanitizeValue()

        AdTracker.log.d("Promoted storyboard data: $storyboardName [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")

        // A blank or missing storyboard name fails the ad before any stream is requested.
        if (storyboardName.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            // make the request to lookup the storyboard
            ViewUtils.subscribeOnIo(StreamClient.loadPromotedStoryboardStream(storyboardName, lineItemId, filter, lang, 1))
                    .doOnNext { stream ->
                        onStoryboardStream(adHolder, ad, lineItemId, adUnitsId, adObservable, width, height, stream)
                    }
                    .doOnError { error ->
                        adObservable.onError(error)
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    private fun onStoryboardStream(adHolder: AdTracker.AdHolder,
                                   ad: NativeCustomFormatAd,
                                   lineItemId: String?,
                                   adUnitsId: String?,
                                   adObservable: Subject<AdTracker.AdHolder>,
                                   width: Int,
                                   height: Int,
                                   stream: FeedItemStream
    ) {
        // Uses the first section item in the stream as the storyboard. When there is none, the ad
        // fails with "no storyboard is returned".
        val storyboard = stream.getStream()
                ?.firstOrNull { it.isSection }
        if (storyboard != null) {
            adHolder.ad.item = applySponsoredFields(storyboard, ad)
            adHolder.ad.lineItemId = lineItemId
            attachAdHolder(adHolder)

            if (adUnitsId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                ViewUtils.applySchedulers(loadPromotedUnit(null, adUnitsId, width, height))
                        .doOnNext { companion ->
                            adHolder.ad.dfp_companion_ad = companion
                            adObservable.onNext(adHolder)
                            adObservable.onComplete()
                        }
                        .doOnError { e ->
                            AdTracker.log.d("promoted storyboard FSA failed to load, dropping promoted storyboard")
                            adObservable.onError(e)
                        }
                        .subscribe(ObserverAdapter())
            }
        } else {
            adObservable.onError(IllegalStateException("no storyboard is returned"))
        }
    }

    private fun onPromotedStoryboardTap(ad: NativeCustomFormatAd, label: String) {
        AdTracker.log.d("DFP tap on custom template, label: $label")
    }

    private fun addHeaderBiddingTemplate(builder: AdLoader.Builder, adObservable: Subject<AdTracker.AdHolder>, flintWinAd: Ad): AdLoader.Builder {
        return builder.forCustomFormatAd("11863818", { ad -> onHeaderBiddingAdLoaded(flintWinAd, adObservable, ad) }, { ad, label -> onHeaderBidTemplateTap(ad, label) })
    }

    /**
     * Handles a banner served through the unified request the same way loadDfpMraidAd handles its
     * own banner. Each DfpAdSize becomes an AdSize of the same width and height.
     */
    private fun addBannerAdView(builder: AdLoader.Builder, dfpAdSizes: List<DfpAdSize>, adHolder: AdTracker.AdHolder, section: Section?, adObservable: Subject<AdTracker.AdHolder>, fromBriefing: Boolean): AdLoader.Builder {
        val onAdLoadedListener: OnAdManagerAdViewLoadedListener = OnAdManagerAdViewLoadedListener { adManagerAdView ->
            AdTracker.log.d("DFP unified request banner ad loaded")

            adHolder.ad.setMediationAdapterClassName(adManagerAdView.responseInfo?.mediationAdapterClassName ?: "")
            adHolder.ad.ad_type = "standard"
            adHolder.ad.item.type = "mraid-adx"
            adHolder.ad.item.setDfp_ad_sizes(listOf(DfpAdSize(adManagerAdView.adSize!!.width, adManagerAdView.adSize!!.height)))

            val publisherAdItemView = PublisherAdItemView(FlipboardManager.instance.appContext)
            publisherAdItemView.fromBriefing = fromBriefing
            publisherAdItemView.publisherAdView = adManagerAdView
            publisherAdItemView.bindItem(null, section, adHolder.ad.item)
            adHolder.adItemView = publisherAdItemView

            attachAdHolder(adHolder)
            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }

        val dfpAdSize: Array<AdSize> = dfpAdSizes.map { dfpAdSize -> AdSize(dfpAdSize.width, dfpAdSize.height) }.toTypedArray()
        builder.forAdManagerAdView(onAdLoadedListener, *dfpAdSize)

        return builder.withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    /**
     * The video check only changes the log label. Both kinds become a wrapped unified native item.
     */
    private fun addNativeAd(builder: AdLoader.Builder, adHolder: AdTracker.AdHolder, adObservable: Subject<AdTracker.AdHolder>): AdLoader.Builder {
        return builder.forNativeAd { unifiedNativeAd ->
            val adType = if (unifiedNativeAd.mediaContent?.hasVideoContent() == true) "native video ad" else "native ad"
            AdTracker.log.d("DFP unified request $adType loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}")
            adHolder.ad.setMediationAdapterClassName(unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: "")
            adHolder.ad.item = buildUnifiedNativeItem(unifiedNativeAd, adHolder)
            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }
    }

    private fun addFsaTemplateAd(builder: AdLoader.Builder, adHolder: AdTracker.AdHolder, adObservable: Subject<AdTracker.AdHolder>): AdLoader.Builder {
        return builder.forCustomFormatAd("11865507", {
            ad -> onFsaTemplateLoaded(adHolder, adObservable, ad)
        }, { ad, label ->
            onFsaTemplateTap(ad, label)
        })
    }

    private fun addCustomTemplateAd(builder: AdLoader.Builder, adHolder: AdTracker.AdHolder, adObservable: Subject<AdTracker.AdHolder>): AdLoader.Builder {

        return builder.forCustomFormatAd("11778778", {
            nativeCustomTemplateAd -> onUnifiedCustomTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
        }, { ad, label ->
            onUnifiedCustomTemplateTap(ad, label)
        })
    }

    /**
     * Builds an inner "native-adx" item and a "native-ad" wrapper that both reference the same
     * NativeAd. The inner id is made unique by the ad's hashCode, and the wrapper id comes from
     * ad_id.
     */
    private fun buildUnifiedNativeItem(ad: NativeAd, adHolder: AdTracker.AdHolder): FeedItem {
        return FeedItem().apply {
            id = "synthetic-dfp-native-ad-${ad.hashCode()}"
            type = "native-adx"
            dfpUnifiedNativeAd = ad
            title = ad.headline?.sanitizeValue()
            strippedExcerptText = ad.body?.sanitizeValue()
            authorDisplayName = ad.advertiser?.sanitizeValue()
            callToActionText = ad.callToAction?.sanitizeValue()

            // Only the first image is used, and only if it has a URI. Its size comes from the
            // drawable's intrinsic size, or 0 when there is no drawable.
            ad.images.firstOrNull()?.let { adImage ->
                if (adImage.uri != null) {
                    image = Image(original_url = adImage.uri.toString()).apply {
                        drawable = adImage.drawable
                        original_width = adImage.drawable?.intrinsicWidth ?: 0
                        original_height = adImage.drawable?.intrinsicHeight ?: 0
                    }
                }
            }
            // Attach adHolder
            this.adHolder = adHolder
        }.let { feedItem ->
            // Create the wrapper item
            FeedItem().apply {
                type = "native-ad"
                refersTo = feedItem
                id = "ad-${adHolder.ad.ad_id}"
                dfpUnifiedNativeAd = ad
                this.adHolder = adHolder
            }
        }
    }

    /**
     * Converts the existing item in place into a 1x1 "mraid" item whose script is the template's
     * tag text, instead of building a new item.
     */
    @JvmStatic private fun onFsaTemplateLoaded(adHolder: AdTracker.AdHolder, adObservable: Subject<AdTracker.AdHolder>, ad: NativeCustomFormatAd) {
        AdTracker.log.d("DFP unified request FSA custom template ad loaded")
        val lineItemId = ad.getText("LineItemID")?.toString()?.sanitizeValue()
        adHolder.ad.ad_type = "standard"
        adHolder.ad.lineItemId = lineItemId
        adHolder.ad.item.apply {
            dfpNativeCustomTemplateAd = ad
            script = ad.getText("CeltraTag").toString()
            setBrandSafetyAd(ad.getText("brand_safety")?.toString().equals("1"))
            type = "mraid"
            size = flipboard.model.ads.AdSize(1,1)
        }.also {
            attachAdHolder(adHolder)
            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }
    }

    /**
     * Same inner-and-wrapper layout as buildUnifiedNativeItem, filled from the template's named
     * text and image fields. click_url becomes the source URL and the logo becomes the author
     * image.
     */
    private fun buildCustomTemplateItem(ad: NativeCustomFormatAd, adHolder: AdTracker.AdHolder): FeedItem {
        return FeedItem().apply {
            id = "synthetic-dfp-native-ad-${ad.hashCode()}"
            type = "native-adx"
            dfpNativeCustomTemplateAd = ad
            title = ad.getText("headline")?.toString()?.sanitizeValue()
            strippedExcerptText = ad.getText("body")?.toString()?.sanitizeValue()
            authorDisplayName = ad.getText("advertiser")?.toString()?.sanitizeValue()
            callToActionText = ad.getText("call_to_action")?.toString()?.sanitizeValue()
            sourceURL =  ad.getText("click_url")?.toString()
            setBrandSafetyAd(ad.getText("brand_safety")?.toString().equals("1"))
            ad.getImage("image")?.let { adImage ->
                image = Image(original_url = adImage.uri.toString()).apply {
                    drawable = adImage.drawable
                    original_width = adImage.drawable?.intrinsicWidth ?: 0
                    original_height = adImage.drawable?.intrinsicHeight ?: 0
                }
            }
            ad.getImage("logo")?.let { logoImage ->
                authorImage = Image(original_url = logoImage.uri.toString()).apply {
                    drawable = logoImage.drawable
                }
            }
            // Attach adHolder
            this.adHolder = adHolder
        }.let { feedItem ->
            // Create the wrapper item
            FeedItem().apply {
                type = "native-ad"
                refersTo = feedItem
                id = "ad-${adHolder.ad.ad_id}"
                dfpNativeCustomTemplateAd = ad
                this.adHolder = adHolder
            }
        }
    }

    @JvmStatic private fun onUnifiedCustomTemplateLoaded(adHolder: AdTracker.AdHolder, adObservable: Subject<AdTracker.AdHolder>, ad: NativeCustomFormatAd) {
        AdTracker.log.d("DFP unified request custom template ad loaded")
        val lineItemId = ad.getText("LineItemID")?.toString()?.sanitizeValue()
        adHolder.ad.item = buildCustomTemplateItem(ad, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    @JvmStatic private fun onFsaTemplateTap(ad: NativeCustomFormatAd, label: String) {
        AdTracker.log.d("DFP tap on custom template, label: $label")
    }

    @JvmStatic private fun onUnifiedCustomTemplateTap(ad: NativeCustomFormatAd, label: String) {
        AdTracker.log.d("DFP tap on custom template, label: $label")
    }

    /**
     * Serves the fallback ad rather than the requested one. The returned template is stored on the
     * fallback's item, and a new holder is built around it.
     */
    private fun onHeaderBiddingAdLoaded(flintWinAd: Ad, adObservable: Subject<AdTracker.AdHolder>, ad: NativeCustomFormatAd) {
        AdTracker.log.d("DFP unified request header bidding ad loaded ${ad.getText("Hide")}")

        flintWinAd.item.dfpNativeCustomTemplateAd = ad
        val adHolder = AdTracker.AdHolder(flintWinAd)
        attachAdHolder(adHolder)

        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onHeaderBidTemplateTap(ad: NativeCustomFormatAd, label: String) {
        AdTracker.log.d("DFP tap on custom template, label: $label")
    }

    /**
     * Mutates the first ad in the list in place. The error is not used.
     */
    private fun fallbackToNoAd(ads: List<Ad>, error: Throwable): AdTracker.AdHolder {
        val noAd = ads.first()
        noAd.ad_type = "no-ad"
        return AdTracker.AdHolder(noAd)
    }

    private fun fallbackToNoAdNetwork(ads: List<Ad>, error: Throwable): AdTracker.AdHolder {
        return ads
                .first()
                .apply {
                    ad_type = "no-ad"
                }.let {
                    AdTracker.AdHolder(it)
                }
    }

    private fun isAmazonTamEnabled(fromBriefing: Boolean): Boolean {
        return if (fromBriefing) {
            !AppConfig.getSettings().getDisableAmazonTAMBriefing()
        } else {
            !AppConfig.getSettings().getDisableAmazonTAM()
        }
    }

    // Template values of "_" or blank text count as missing
    private fun String.sanitizeValue(): String? {
        // Turns "_" and whitespace-only strings into null.
        return if (this == "_" || this.isBlank()) null else this
    }

    /**
     * Returns the first unit whose type is "dfp" and whose unit_id is non-null. Returns null when
     * there is no such unit.
     */
    @JvmStatic fun findDfpUnit(adHints: AdHints): AdUnit? {
        return adHints.getUnits().firstOrNull { it.type == "dfp" && it.unit_id != null }
    }

    /**
     * Insertion order decides precedence. App keys are written first, caller params then overwrite
     * any of them, and has_location is written last, so it always reflects the current last-known
     * location.
     */
    private fun buildAdRequest(targetingParams: Map<String, Any>?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val targetingKeyValues = LinkedHashMap<String, Any>()
        targetingKeyValues["connection"] = FlipboardManager.instance.networkManager.connectionType
        targetingKeyValues["experiments"] = Experiments.getAllExperiments()
        if (AppUtils.isInstalledAsBundle(FlipboardManager.instance.appContext)) {
            targetingKeyValues["bundle_status"] = "1"
        }
        val promotion = if ("play-store" == "galaxy-store") {
            "galaxystore"
        } else {
            SharedPrefs.main().getString("install_promotion_id", null)
        }
        promotion?.let {
            targetingKeyValues["promotion"] = it
        }
        PrivacyConsent.getUsPrivacyString()?.let {
            targetingKeyValues["us_privacy"] = it
        }
        targetingParams?.let {
            targetingKeyValues.putAll(it)
        }
        targetingKeyValues["has_location"] = if (LocationHelper.getLastKnownLocation() == null) "0" else "1"
        // Collections become string lists and every other value becomes its toString().
        for ((key, value) in targetingKeyValues) {
            if (value is Collection<*>) {
                builder.addCustomTargeting(key, value.map { it.toString() })
            } else {
                builder.addCustomTargeting(key, value.toString())
            }
        }
        (targetingKeyValues["udid"] as? String)?.let {
            // A "udid" value is used as the publisher-provided id only if the caller supplied it
            // as a String.
            builder.setPublisherProvidedId(it)
        }
        AdTracker.log.d("DFP request info: Targeting key/values: ${targetingKeyValues.entries.joinToString(transform = ExtraParamFormatter)}")
        builder.setLocation(LocationHelper.getLastKnownLocation())
        builder.setContentUrl("https://www.publisher.example")
        return builder.build()
    }

    private object AdSizeFormatter : (DfpAdSize) -> String {
        override fun invoke(data: DfpAdSize): String {
            return "${data.width}x${data.height}"
        }
    }

    /**
     * Native video ads start muted.
     */
    private fun buildNativeAdOptions(): NativeAdOptions {
        return NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder()
                        .setStartMuted(true).build())
                .build()
    }

    private object AdSizeListFormatter : (DfpAdSize) -> String {
        override fun invoke(data: DfpAdSize): String {
            return "${data.width}x${data.height}"
        }
    }

    private object ExtraParamFormatter : (Map.Entry<String, Any>) -> String {
        override fun invoke(data: Map.Entry<String, Any>): String {
            return "${data.key}=${data.value}"
        }
    }

    private object HeaderFormatter : (Map.Entry<String, Any>) -> String {
        override fun invoke(data: Map.Entry<String, Any>): String {
            return "${data.key}: ${data.value}"
        }
    }

    /**
     * The width and height thresholds are strict. For example, 320x500 allows 300x250 but not
     * 300x600, since 500 is not greater than 600. 1x1 has no size condition, only its support flag
     * and version check.
     */
    @JvmStatic fun getSupportedAdSizes(width: Int, height: Int, adQueryConfig: AdQueryConfig, fromBriefing: Boolean): List<DfpAdSize> {
        val bannerAdsSize = if (fromBriefing) {
            GamOverrides.getConfig().getDFPMinAppVersionBannerBriefing()
        } else {
            GamOverrides.getConfig().getDFPMinAppVersionBanner()
        }
        return mutableListOf<DfpAdSize>().apply {
            if (adQueryConfig.supports300x250
                    // 300 * 250
                    && width > 300 && height > 250
                    && AdActions.isMinAppVersionMet(bannerAdsSize["300x250"], fromBriefing)) {
                add(DfpAdSize(300, 250))
            }
            if (adQueryConfig.supports300x600
                    // 300 * 600
                    && width > 300 && height > 600
                    && AdActions.isMinAppVersionMet(bannerAdsSize["300x600"], fromBriefing)) {
                add(DfpAdSize(300, 600))
            }
            if (adQueryConfig.supports1x1) {
                if (AdActions.isMinAppVersionMet(bannerAdsSize["1x1"], fromBriefing)) {
                    add(DfpAdSize(1, 1))
                }
            }
        }
    }

    /**
     * Flag fields count as true only when the text is exactly "1". The item itself is modified and
     * returned.
     */
    private fun applySponsoredFields(feedItem: FeedItem, ad: NativeCustomFormatAd): FeedItem {
        val presentedBy = ad.getText("Presentedby")?.toString()?.sanitizeValue()
        val urlLink = ad.getText("SponsorURL")?.toString()?.sanitizeValue()
        val sponsoredByName = ad.getText("SponsorName")?.toString()?.sanitizeValue()
        val logo = ad.getImage("Logo")?.uri
        val logoLight = ad.getImage("logolightmode")?.uri
        val sponsorBrand = ad.getText("Sponsored")?.toString()?.sanitizeValue()
        val isSponsorBranded = sponsorBrand == "1"
        val sponsorUrlClickout = ad.getText("Sponsorurlclickout")?.toString()?.sanitizeValue() == "1"

        return feedItem.apply {
            dfpNativeCustomTemplateAd = ad
            this.sponsoredBy = sponsoredByName
            this.setPresentedBy(presentedBy)
            this.sponsorUrl = urlLink
            this.sponsoredItemLogoImageUrlDarkMode = logo
            this.sponsoredItemLogoImageUrlLightMode = logoLight
            this.isSponsoredByBrand = isSponsorBranded
            this.sponsoredUrlClickout = sponsorUrlClickout
        }
    }

    /**
     * A logo becomes the group header image, and render hints are created if the item has none.
     * The brand-safety flag is true only when the value is "1".
     */
    private fun applyPromotedFields(feedItem: FeedItem, ad: NativeCustomFormatAd): FeedItem {
        val presentedBy = ad.getText("PresentedBy")?.toString()?.sanitizeValue()
        val logo = ad.getImage("logo")
        val advertiserName = ad.getText("advertisername")?.toString()?.sanitizeValue()
        val profileId = ad.getText("ProfileID")?.toString()?.sanitizeValue()
        val isSponsorBranded = ad.getText("brand_safety")?.toString() == "1"

        return feedItem.apply {
            dfpNativeCustomTemplateAd = ad
            this.advertiserName = advertiserName
            this.setPresentedBy(presentedBy)
            this.authorUsername = profileId
            this.setBrandSafetyAd(isSponsorBranded)
            logo?.let {
                groupRenderHints = (groupRenderHints ?: FeedItemRenderHints()).apply {
                    headerImage = Image(original_url = it.uri.toString())
                }
            }
        }
    }

    /**
     * Wraps a bare unit id in a synthetic native redirect ad. It is loaded with overrideUnitId
     * false, so neither ad hints nor the override list replace that id, and it requests no TAM
     * bid.
     */
    fun loadPromotedUnit(section: Section?, dfpUnitId: String, width: Int, height: Int): Observable<AdTracker.AdHolder> {
        val ad = Ad().apply {
            ad_type = "native"
            sub_type = "dfp_redirect"
            item = FeedItem("dfp-redirect").apply {
                setDfp_unit_id(dfpUnitId)
            }
        }
        return loadAdObservable(ad, width, height, fromBriefing = false, loadVastVideo = true, ngl = false, section = section, overrideUnitId = false, supportsTam = false, slotIndex = -1)
    }
}
