package flipboard.model

import flipboard.service.AdTracker

/**
 * An ad slot as the ad server describes it. [ad_type] is "native", "standard" (banner or MRAID),
 * "vast" or "no-ad"; [sub_type] names the network ("flint", "dfp_redirect", "facebook",
 * "native_adx", "dfp_video", "magazine", ...). [item] is what the slot shows once loaded.
 */
class Ad {
    var ad_id: Long = 0
    var ad_type: String? = null
    var sub_type: String? = null
    var placement_id: String? = null
    var item: FeedItem = FeedItem()
    var position: Int = -1
    var min_items_before_shown: Int = 0
    var flcpm: String? = null
    var flint_bidder: String? = null
    var flint_ad_id: String? = null
    var brandsafety: String? = null
    var lineItemId: String? = null
    var franchiseId: String? = null
    var franchiseType: String? = null
    var impressionReason: String? = null
    var impressionValue: String? = null
    var impression_tracking_urls: List<String>? = null
    var click_value: String? = null
    var click_tracking_urls: List<String>? = null
    var metricValues: AdMetricValues? = null
    var vendor_verification_scripts: List<VendorVerification>? = null
    var opensdk_preembedded: Boolean = false
    var deeplink_clicks: Boolean = false
    var companion_ads: List<CompanionAd>? = null
    var assets: List<Asset>? = null
    var video: VideoInfo? = null

    /** Milliseconds spent loading this ad, summed over attempts. */
    @Transient
    var loadingTime: Long = 0

    @Transient
    var impressionLogged: Boolean = false

    @Transient
    var dfp_companion_ad: AdTracker.AdHolder? = null

    /** Items placed since the previous ad when this one was placed. */
    @Transient
    var adDrift: Int = 0

    @Transient
    var placementIndex: Int = -1

    @Transient
    var sectionId: String? = null

    @Transient
    private var mediationAdapterClassName: String? = null

    fun setMediationAdapterClassName(name: String) {
        mediationAdapterClassName = name
    }

    /** Served by GAM through another network's mediation adapter rather than by GAM itself. */
    val isDfpMediationAd: Boolean
        get() = mediationAdapterClassName?.let { it.isNotEmpty() && !it.startsWith(GOOGLE_ADAPTER_PREFIX) } ?: false

    fun isNoAd(): Boolean = ad_type == TYPE_NO_AD

    /** An ad needs a type; anything but a no-ad also needs a typed item to show. */
    fun isValid(): Boolean = !ad_type.isNullOrEmpty() && (isNoAd() || item.type != null)

    fun isVast(): Boolean = sub_type == SUB_TYPE_VAST || ad_type == SUB_TYPE_VAST || item.isVast()

    fun isFacebookAd(): Boolean = sub_type == SUB_TYPE_FACEBOOK

    fun isDfpVideoAd(): Boolean = sub_type == SUB_TYPE_DFP_VIDEO

    /** Ads filled by another network's SDK on the device rather than by the ad server itself. */
    fun isThirdPartyNetworkAd(): Boolean = sub_type in THIRD_PARTY_SUB_TYPES

    fun is300x250Mraid(): Boolean = isMraidOfSize(300, 250)

    fun is300x600Mraid(): Boolean = isMraidOfSize(300, 600)

    private fun isMraidOfSize(width: Int, height: Int): Boolean {
        val content = item
        if (!content.isMraidAd() && !content.isMraidAdx()) return false
        val size = content.size
        return (size != null && size.width == width && size.height == height) ||
            content.getDfp_ad_sizes()?.any { it.width == width && it.height == height } == true
    }

    /**
     * The asset that fits a [width] x [height] slot best: the largest one that fits, or with
     * [allowOversize] the smallest one covering the slot; null when the ad has no assets.
     */
    fun getBestAssetToDisplay(width: Int, height: Int, allowOversize: Boolean): Asset? {
        val candidates = assets?.filter { it.url != null } ?: return null
        val fitting = candidates.filter { it.width <= width && it.height <= height }
        return if (allowOversize) {
            candidates.filter { it.width >= width && it.height >= height }.minByOrNull { it.width * it.height }
                ?: fitting.maxByOrNull { it.width * it.height }
        } else {
            fitting.maxByOrNull { it.width * it.height }
        }
    }

    /** A video ad's playable file and the URLs reporting its progress. */
    class VideoInfo {
        var url: String? = null
        var metric_values: AdMetricValues? = null
        var vertical: Boolean = false
    }

    /** An image of an ad at one size, with its own click-through address. */
    class Asset {
        var url: String? = null
        var width: Int = 0
        var height: Int = 0
        var click_url: String? = null
        var click_tracking_urls: List<String>? = null
    }

    /**
     * An ad shown next to a storyboard's pages: [index] is the page it goes before; -3 puts it
     * after the last page.
     */
    class CompanionAd {
        var index: Int = 0
        var companion_ad: Ad? = null
    }

    companion object {
        const val TYPE_NO_AD = "no-ad"
        const val SUB_TYPE_VAST = "vast"
        const val SUB_TYPE_FACEBOOK = "facebook"
        const val SUB_TYPE_DFP_VIDEO = "dfp_video"
        const val SUB_TYPE_DFP_REDIRECT = "dfp_redirect"
        const val SUB_TYPE_NATIVE_ADX = "native_adx"
        private const val GOOGLE_ADAPTER_PREFIX = "com.google.ads.mediation.admob"
        private val THIRD_PARTY_SUB_TYPES = setOf(SUB_TYPE_FACEBOOK, SUB_TYPE_DFP_REDIRECT, SUB_TYPE_NATIVE_ADX, SUB_TYPE_DFP_VIDEO)
    }
}

/**
 * Tracking URLs an ad reports to on events: [display] on show, [viewed] after being seen,
 * [tap_to_expand] and [collapse] on an MRAID resize, [loops] and [playback_duration] for video,
 * [flip] when flipped into a magazine, [like] when liked.
 */
class AdMetricValues : java.io.Serializable {
    var display: String? = null
    var viewed: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    var loops: String? = null
    var playback_duration: String? = null
    var flip: String? = null
    var like: String? = null
    var follow: String? = null
    var unfollow: String? = null

    val tapToExpand: String? get() = tap_to_expand
}

/** One banner size a DFP request may be served at. */
class DfpAdSize(var width: Int = 0, var height: Int = 0)

/** Ad targeting a section or item carries: the ad units that may fill it. */
class AdHints {
    var units: List<AdUnit>? = null

    @JvmName("getUnitList")
    fun getUnits(): List<AdUnit> = units.orEmpty()

    /** Key-values of the first DFP unit, for video ad requests. */
    fun toTargetingParams(): Map<String, Any> =
        getUnits().firstOrNull { it.type == "dfp" }?.kvs.orEmpty()
}

/** An ad unit: its network ([type], such as "dfp"), id and targeting key-values. */
class AdUnit {
    var type: String? = null
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}

/** A third-party script that verifies an ad's viewability (Open Measurement). */
class VendorVerification {
    var vendor: String? = null
    var javascriptResourceUrl: String? = null
    var verificationParameters: String? = null
}

/** The body of an ad report: what the user saw and why they reported it. */
class AdReportingBodyFlapWrapper(
    var ad: Ad? = null,
    var reason: String? = null,
    var comment: String? = null,
)
