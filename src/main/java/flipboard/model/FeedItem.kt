package flipboard.model

import android.net.Uri
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.gson.annotations.SerializedName
import flipboard.model.ads.AdSize
import flipboard.service.AdTracker

/**
 * One item of a feed as the server sends it ("post", "status", "image", "video", "album", "audio",
 * "section", "group", "franchise", "roundup", "native-ad", ...). Items can nest: a group or album
 * holds [items], a wrapper such as a native ad or an activity refers to another item through
 * [refersTo]. Fields marked transient are filled on the device (ads, parent links, observers) and
 * never travel as JSON.
 */
class FeedItem() {
    constructor(type: String?) : this() {
        this.type = type
    }

    var type: String? = null
    var id: String = ""
    var remoteid: String? = null
    var title: String? = null

    /** The title as plain text: the server's, else [title] without its markup. */
    var strippedTitle: String? = null
        get() = field ?: title?.let(::plainText)
    var description: String? = null
    var excerptText: String? = null

    /** The excerpt as plain text: the server's, else [excerptText] without its markup. */
    var strippedExcerptText: String? = null
        get() = field ?: excerptText?.let(::plainText)
    var plainText: String? = null
    var text: String? = null
    var subtitle: String? = null
    var captionText: String? = null

    @SerializedName("caption")
    private var captionValue: String? = null
    var language: String? = null

    var sourceURL: String? = null
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
    var referUrl: String? = null
    var publisher: String? = null
    var urls: List<String>? = null
    var service: String? = null
    var feedType: String? = null
    var userid: String? = null
    var partnerID: String? = null
    var verifiedType: String? = null

    @SerializedName("private")
    var _private: Boolean = false
    var nsfw: Int = 0
    var paywall: Boolean = false
    var contentQuality: String? = null
    var itemPrice: String? = null

    /** Seconds since the epoch. */
    var dateCreated: Long = 0

    /** Seconds of playback, 0 when unknown. */
    var duration: Long = 0
    var width: Int = 0
    var height: Int = 0

    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorImage: Image? = null
    var authorSectionLink: FeedSectionLink? = null
    var topicSectionLink: FeedSectionLink? = null
    var detailSectionLink: FeedSectionLink? = null
    var magazineSectionLink: FeedSectionLink? = null
    var communitySectionLink: FeedSectionLink? = null
    var moreStoriesSectionLink: FeedSectionLink? = null
    var sectionLinks: List<FeedSectionLink>? = null
    @SerializedName("reason")
    private var itemReason: FeedItemReason? = null
    val section: FeedSection? = null

    var image: Image? = null
    @SerializedName("posterImage")
    private var poster: Image? = null
    var contentImage: Image? = null
    var imageAttribution: String? = null
    var contentTitle: String? = null

    var items: List<FeedItem>? = null
    var refersTo: FeedItem? = null
    var mainItem: FeedItem? = null
    var referredByItems: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    var notificationType: String? = null

    /** Where a notification leads when it has no item to open. */
    var actionURL: String? = null

    /** A notification standing for several events of the same kind. */
    var grouped: Boolean = false

    var itemActivityId: String? = null
    var feedItemSocialId: String? = null
    var sectionIdToReportWhenFlagged: String? = null

    var canShare: Boolean = true
    var canShareLink: Boolean = true
    var canLike: Boolean = true
    var canReply: Boolean = true
    var canRead: Boolean = false
    var canUnread: Boolean = false
    var canMute: Boolean = false
    var canSaveImage: Boolean = true
    var hideCaretIcon: Boolean = false
    var isRead: Boolean = false

    /** Setting it tells the [CommentaryChangedObserver]s, so like buttons follow the change. */
    var isLiked: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyCommentaryChanged()
            }
        }
    var preselected: Boolean = false
    var isStoryboardSection: Boolean = false
    var isFlipmagItem: Boolean = false

    /** Only items with an activity id have likes and comments to fetch. */
    var canFetchCommentary: Boolean = true

    var commentary: CommentaryResult.Item = CommentaryResult.Item()

    var relatedTopics: List<FeedSectionLink> = emptyList()
    var relatedTopicTags: List<String> = emptyList()
    var brandSafetyTags: List<String> = emptyList()
    var brandSafetyKeywords: List<String> = emptyList()
    var brandSafetyAdjacentTopics: List<String> = emptyList()
    var additionalUsage: Map<String, Any?>? = null

    var itemRenderHints: FeedItemRenderHints? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var customizer: Customizer? = null
    var overlayCustomizations: List<OverlayCustomizations>? = null

    var h264URL: String? = null
    var videoClipURL: String? = null
    var videoUrl: String? = null
    var customizerVideoUrl: String? = null
    var videoInfo: Ad.VideoInfo? = null
    var vast: String? = null

    /** The ad this item shows: the server's, or else that of the holder the ad loader attached. */
    var flintAd: Ad? = null
        get() = field ?: adHolder?.ad
    var adhints: AdHints? = null
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var impressionValue: String? = null
    var metricValues: AdMetricValues? = null
    var adChoicesClickUrl: String? = null
    /** URL of the AdChoices icon. */
    var adChoicesImage: String? = null
    var logoUrl: String? = null
    var sponsor: String? = null
    var sponsored: Boolean = false
    var callToActionText: String? = null
    var advertiserName: String? = null
    @SerializedName("textColor")
    private var textColorValue: String? = null

    @SerializedName("backgroundColor")
    private var backgroundColorValue: String? = null

    @SerializedName("cta_text")
    private var ctaText: String? = null
    var script: String? = null
    @SerializedName("dfp_unit_id")
    private var dfpUnitId: String? = null

    @SerializedName("dfp_ad_sizes")
    private var dfpAdSizes: List<DfpAdSize>? = null
    var size: AdSize? = null
    @SerializedName("brandSafetyAd")
    private var brandSafetyAd: Boolean = false

    var sponsoredBy: String? = null
    @SerializedName("presentedBy")
    private var presentedByName: String? = null
    var sponsorUrl: String? = null

    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null

    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null
    var isSponsoredByBrand: Boolean = false
    var sponsoredUrlClickout: Boolean = false

    @Transient
    var parentGroup: FeedItem? = null

    @Transient
    var adHolder: AdTracker.AdHolder? = null

    @Transient
    var facebookNativeAd: com.facebook.ads.NativeAd? = null

    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null

    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null

    @Transient
    var itemInsertIndex: Int = -1

    @Transient
    private var observers: MutableList<CommentaryChangedObserver>? = null

    @Transient
    private var parsedVast: VAST? = null

    val idString: String
        get() = id

    /** Media content of a served unified native ad, for its media view. */
    val dfpMediaContent: MediaContent?
        get() = dfpUnifiedNativeAd?.mediaContent

    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metricValues

    /** URL of the largest version of [availableImage]. */
    val imageUrl: String?
        get() = availableImage?.getLargestAvailableUrl()?.takeIf { it.isNotEmpty() }

    fun hasReferredByItems(): Boolean = !referredByItems.isNullOrEmpty()

    /** The best image this item offers: its own, else its poster, else its first child's. */
    val availableImage: Image?
        get() = image ?: poster ?: items?.firstNotNullOfOrNull { it.image }

    val isPost: Boolean get() = type == TYPE_POST
    val isImage: Boolean get() = type == TYPE_IMAGE
    val isVideo: Boolean get() = type == TYPE_VIDEO
    val isAlbum: Boolean get() = type == TYPE_ALBUM
    val isAudio: Boolean get() = type == TYPE_AUDIO
    val isSection: Boolean get() = type == TYPE_SECTION
    val isSectionCover: Boolean get() = type == TYPE_SECTION_COVER
    val isGroup: Boolean get() = type == TYPE_GROUP || type == TYPE_FRANCHISE
    val isDfpCustomTemplateAd: Boolean get() = dfpNativeCustomTemplateAd != null
    val isAMP: Boolean get() = !sourceAMPURL.isNullOrEmpty()

    /** A storyboard is a group rendered as a swipeable story. */
    val isStoryBoard: Boolean
        get() = isGroup && groupRenderHints?.type == "storyboard"

    /** Sponsored storyboards carry the sponsor fields filled from a promoted-storyboard ad. */
    val isSponsoredStoryboard: Boolean
        get() = isStoryboardSection && (!sponsoredBy.isNullOrBlank() || !presentedByName.isNullOrBlank())

    /** An image item split over several pages, each page shown with its own overlay. */
    val isMultiPage: Boolean
        get() = multiPageSpan > 1

    val multiPageSpan: Int
        get() = overlayCustomizations?.maxOfOrNull { it.targetMultipageIndex + 1 } ?: 1

    /** A full-bleed MRAID unit is the 1x1 placeholder size that takes the whole page. */
    val isMraidFullBleed: Boolean
        get() = (isMraidAd() || isMraidAdx()) && size?.let { it.width == 1 && it.height == 1 } == true

    /**
     * The item that carries the content shown for this one: a native ad or activity wrapper
     * stands for the item it refers to, a group for its main item; anything else for itself.
     */
    fun getPrimaryItem(): FeedItem {
        val referred = refersTo
        val main = mainItem
        return when {
            (isNativeAd() || type == TYPE_ACTIVITY) && referred != null -> referred
            main != null -> main
            else -> this
        }
    }

    /** Follows [refersTo] to the item that started a chain of retweets or reposts. */
    fun findOriginal(): FeedItem {
        var original = this
        while (original.refersTo != null && original.refersTo !== original) {
            original = original.refersTo!!
        }
        return original
    }

    fun isAttributionTweet(): Boolean = service == "twitter"

    fun isAttributionYouTube(): Boolean =
        service == "youtube" || sourceDomain?.let { it == "youtube.com" || it.endsWith(".youtube.com") || it == "youtu.be" } == true

    /** Retweet text names the original author; it starts with "RT @". */
    fun isRetweetText(): Boolean = plainText?.trimStart()?.startsWith("RT @") == true || (isAttributionTweet() && refersTo != null)

    /** The reason, when it has text or links to show. */
    fun getReasonSimple(): FeedItemReason? = itemReason?.takeIf { !it.getText().isNullOrBlank() || !it.getSectionLinks().isNullOrEmpty() }

    fun getReason(): FeedItemReason? = itemReason

    /** Only posts and videos with a web address can be shared as a link. */
    fun canShareUrl(): Boolean = canShareLink && !sourceURL.isNullOrBlank()

    /** Sharing needs the item to allow it and the service to have a share action. */
    fun canShare(service: ConfigService?): Boolean = canShare && (service == null || service.canShare)

    /** The item a Flipboard like of this one goes to: the item it stands for. */
    val itemForFlipboardLike: FeedItem
        get() = getPrimaryItem()

    /**
     * Activity (likes, comments, flips) is fetched again when none is known yet or, at
     * [nowMillis], the last fetch is older than [ACTIVITY_MAX_AGE_MILLIS].
     */
    fun shouldFetchActivity(nowMillis: Long): Boolean =
        commentary.lastFetched == 0L || nowMillis - commentary.lastFetched > ACTIVITY_MAX_AGE_MILLIS

    /**
     * Up to [max] images suitable for cropping into a tile: the item's own image, then its
     * children's, skipping images marked not to be cropped.
     */
    fun getCroppableImages(max: Int): List<Image> {
        val result = ArrayList<Image>()
        image?.takeUnless { it.noCrop() }?.let { result.add(it) }
        items?.forEach { child ->
            if (result.size >= max) return@forEach
            child.image?.takeUnless { it.noCrop() || result.contains(it) }?.let { result.add(it) }
        }
        return result.take(max)
    }

    /** The inline MP4 to autoplay: this item's own clip, else the first child video that has one. */
    val inlineH264VideoItem: FeedItem?
        get() = if (isVideo && (videoClipURL != null || h264URL != null)) this
        else items?.firstOrNull { it.isVideo && (it.videoClipURL != null || it.h264URL != null) }

    /** Like [inlineH264VideoItem], also accepting a YouTube video. */
    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineH264VideoItem ?: if (isVideo && isAttributionYouTube()) this
        else items?.firstOrNull { it.isVideo && it.isAttributionYouTube() }

    /** The key the VAST document is cached under on the CDN: the media file URL of its first linear creative. */
    fun getVastCDNKey(): String? =
        getVAST()?.getAd()?.getCreatives()?.firstOrNull()?.getLinear()?.getMediaFiles()?.firstOrNull()?.getUri()

    fun getVAST(): VAST? {
        if (parsedVast == null && !vast.isNullOrBlank()) {
            parsedVast = VAST.parse(vast!!)
        }
        return parsedVast
    }

    /** The usage data of this item, or of the nearest group holding it when it has none. */
    fun findAdditionalUsage(): Map<String, Any?>? = additionalUsage ?: parentGroup?.findAdditionalUsage()

    fun isType(vararg types: String): Boolean = types.any { it == type }

    fun isStatus(): Boolean = type == TYPE_STATUS
    fun isNativeAd(): Boolean = type == TYPE_NATIVE_AD
    fun isNativeAdx(): Boolean = type == TYPE_NATIVE_ADX
    fun isMraidAd(): Boolean = type == TYPE_MRAID
    fun isMraidAdx(): Boolean = type == TYPE_MRAID_ADX
    fun isVideoAd(): Boolean = type == TYPE_VIDEO_AD
    fun isDfpRedirect(): Boolean = type == TYPE_DFP_REDIRECT

    /** A video ad that carries its own VAST document. */
    fun isVast(): Boolean = !vast.isNullOrBlank()

    fun getCaption(): String? = captionValue
    fun getPosterImage(): Image? = poster
    fun getTextColor(): String? = textColorValue
    fun getBackgroundColor(): String? = backgroundColorValue
    fun getCta_text(): String? = ctaText

    fun getDfp_unit_id(): String? = dfpUnitId
    fun setDfp_unit_id(unitId: String?) {
        dfpUnitId = unitId
    }

    fun getDfp_ad_sizes(): List<DfpAdSize>? = dfpAdSizes
    fun setDfp_ad_sizes(sizes: List<DfpAdSize>?) {
        dfpAdSizes = sizes
    }

    fun setPresentedBy(name: String?) {
        presentedByName = name
    }

    fun isBrandSafetyAd(): Boolean = brandSafetyAd
    fun setBrandSafetyAd(brandSafe: Boolean) {
        brandSafetyAd = brandSafe
    }

    /** Takes the fetched activity of this item and, with [notify], tells the observers. */
    fun setNewCommentary(newCommentary: CommentaryResult.Item, notify: Boolean) {
        newCommentary.lastFetched = System.currentTimeMillis()
        commentary = newCommentary
        if (notify) notifyCommentaryChanged()
    }

    fun addObserver(observer: CommentaryChangedObserver) {
        val list = observers ?: ArrayList<CommentaryChangedObserver>().also { observers = it }
        if (!list.contains(observer)) list.add(observer)
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        observers?.remove(observer)
    }

    /** Tells the observers that likes or comments of this item changed. */
    private fun notifyCommentaryChanged() {
        observers?.toList()?.forEach { it.onCommentaryChanged(this) }
    }

    override fun equals(other: Any?): Boolean =
        other is FeedItem && (this === other || (id.isNotEmpty() && id == other.id && type == other.type))

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "FeedItem(type=$type, id=$id, title=$title)"

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    /** Server-side customization of a group: layout and copy overrides. */
    class Customizer {
        var customizations: Customizations? = null
    }

    class Customizations {
        var title: String? = null
        var text: String? = null
        var storyboardArrowHintDisabled: Boolean = false
        var franchise: FranchiseCustomizations? = null
    }

    class FranchiseCustomizations {
        var preferredLayoutStyle: String? = null
    }

    companion object {
        const val ACTIVITY_MAX_AGE_MILLIS = 10 * 60 * 1000L
        const val TYPE_POST = "post"
        const val TYPE_STATUS = "status"
        const val TYPE_IMAGE = "image"
        const val TYPE_VIDEO = "video"
        const val TYPE_ALBUM = "album"
        const val TYPE_AUDIO = "audio"
        const val TYPE_SECTION = "section"
        const val TYPE_GROUP = "group"
        const val TYPE_FRANCHISE = "franchise"
        const val TYPE_ROUNDUP = "roundup"
        const val TYPE_ACTIVITY = "activity"
        const val TYPE_NATIVE_AD = "native-ad"
        const val TYPE_NATIVE_ADX = "native-adx"
        const val TYPE_MRAID = "mraid"
        const val TYPE_MRAID_ADX = "mraid-adx"
        const val TYPE_VIDEO_AD = "video-ad"
        const val TYPE_DFP_REDIRECT = "dfp-redirect"
        const val TYPE_SECTION_COVER = "sectionCover"
    }
}

/** Why an item is in a feed: a short text that names the sections involved. */
class FeedItemReason {
    @SerializedName("text")
    private var reasonText: String? = null

    @SerializedName("sectionLinks")
    private var links: List<FeedSectionLink>? = null
    var type: String? = null

    fun getText(): String? = reasonText

    fun getSectionLinks(): List<FeedSectionLink>? = links
}

private fun plainText(html: String): String =
    if (html.indexOf('<') < 0 && html.indexOf('&') < 0) html else android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim()
