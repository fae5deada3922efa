package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * The app settings the server sends in config.json. Every field has a default, so the app runs on
 * the defaults until the file has loaded, and a partial file only overrides what it names.
 */
class ConfigSetting {
    var accountHelpURLString: String = "https://about.flipboard.com/support/"
    var privacyPolicyURLString: String = "https://about.flipboard.com/privacy/"
    var termsOfUseURLString: String = "https://about.flipboard.com/terms/"
    var defaultMagazineImageURLString: String? = null
    var allowedVideoFileExtensions: List<String> = listOf(".mp4", ".m4v", ".webm", ".3gp")
    var imageAttributionDomainBlacklist: List<String> = emptyList()
    var photoSaveDomainBlacklist: List<String> = emptyList()
    var readerLocaleBlacklist: List<String> = emptyList()
    var readerEnabled: Boolean = true
    var readerEduEnabled: Boolean = true
    var disableUserCommsApi: Boolean = false
    var disableWhitespaceTapsInDFPNativeAds: Boolean = false
    var enableBrandSafetyPerformanceTracking: Boolean = false
    var openLayoutLinksInButton: Boolean = false
    var openLayoutLinksInButtonOnWifiOnly: Boolean = false
    var showThanks: Boolean = false
    var showThanksForNonSamsungDevices: Boolean = false
    var historyMaxItemCount: Int = 100
    var maxFavoritesCount: Int = 25
    var passwordMinLength: Int = 6
    var undoScrollToTopThreshold: Int = 10

    /** How the flip reader ends: "disabled" keeps its flip-to-load-more footer. */
    var useDynamicToc: String = "disabled"
    fun useDynamicToc(): String = useDynamicToc

    /** How much an image's aspect ratio may differ from the page's and still fill it. */
    var imageMaxFullBleedRatioDifference: Float = 0.3f
    var pushNotificationSettingsGrouped: PushNotificationSettingInfo? = null

    /** Push setting keys and their default values. */
    var pushNotificationSettings: List<String>? = null
    var pushNotificationSettingsDefaults: Map<String, Boolean>? = null

    /** Seconds in the background before network use pauses, on mobile data and on wifi. */
    var pauseNetworkAfterBackgroundedDelay: Int = 60
    var pauseNetworkAfterBackgroundedDelayWifi: Int = 300

    /** Seconds between magazine list refreshes. */
    var magazineFetchInterval: Int = 3600

    /** Seconds in the background after which sections and config.json are fetched again; 0 means one hour. */
    var refetchSectionsAndConfigJSONBackgroundDuration: Long = 0
    var reregisterFcmTokenOnNewAppVersion: Boolean = true
    var invalidateSessionWhenUserLogsOut: Boolean = true

    /** Where topic content is offered; with all three null it is offered everywhere. */
    var topicLocales: List<String>? = null
    var topicLanguageCodes: List<String>? = null
    var topicCountryCodes: List<String>? = null

    /** Hashes of the certificate pins the app accepts; null accepts every pin. */
    var pins: List<Pin>? = null

    @SerializedName("appRatingURL")
    private var appRatingUrl: String = "market://details?id=flipboard.app"

    @SerializedName("appRatingBriefingURL")
    private var appRatingBriefingUrl: String = "market://details?id=flipboard.boxer.app"

    @SerializedName("webViewErrorWaitDurationMs")
    private var webViewErrorWaitDuration: Long = 0

    @SerializedName("notificationFetchLimitOverride")
    private var notificationFetchLimit: Int = 0

    @SerializedName("debugUsers")
    private var debugUserIds: List<String> = emptyList()

    @SerializedName("disableOpenMeasurementSDK")
    private var openMeasurementDisabled: Boolean = false

    @SerializedName("disableAmazonTAM")
    private var amazonTamDisabled: Boolean = false

    @SerializedName("disableAmazonTAMBriefing")
    private var amazonTamBriefingDisabled: Boolean = false

    /** The IMA ad tag of pre-roll video ads; no tag, no pre-roll. */
    var prerollVideoAdTag: String? = null

    /** Seconds a GAM request may take before it counts as failed. */
    @SerializedName("dfpMraidAdsTimeoutSeconds")
    private var dfpAdsTimeoutSeconds: Long = 10

    /**
     * The lowest app versions that may ask GAM for each ad kind (a version name such as "4.2.0");
     * an unset kind is never asked for. Banner minimums are keyed by size ("300x250", "300x600", "1x1").
     */
    @SerializedName("DFPMinAppVersionNative")
    private var dfpMinNative: String? = null

    @SerializedName("DFPMinAppVersionNativeBriefing")
    private var dfpMinNativeBriefing: String? = null

    @SerializedName("DFPMinAppVersionNativeCustomTemplate")
    private var dfpMinCustomTemplate: String? = null

    @SerializedName("DFPMinAppVersionNativeCustomTemplateBriefing")
    private var dfpMinCustomTemplateBriefing: String? = null

    @SerializedName("DFPMinAppVersionPromotedStoryboardCustomTemplate")
    private var dfpMinPromotedStoryboard: String? = null

    @SerializedName("DFPMinAppVersionPromotedCollectionCustomTemplate")
    private var dfpMinPromotedCollection: String? = null

    @SerializedName("DFPMinAppVersionFSACustomTemplate")
    private var dfpMinFsa: String? = null

    @SerializedName("DFPMinAppVersionBanner")
    private var dfpMinBanner: Map<String, String>? = null

    @SerializedName("DFPMinAppVersionBannerBriefing")
    private var dfpMinBannerBriefing: Map<String, String>? = null

    fun getDfpMraidAdsTimeoutSeconds(): Long = dfpAdsTimeoutSeconds

    fun getDFPMinAppVersionNative(): String? = dfpMinNative

    fun getDFPMinAppVersionNativeBriefing(): String? = dfpMinNativeBriefing

    fun getDFPMinAppVersionNativeCustomTemplate(): String? = dfpMinCustomTemplate

    fun getDFPMinAppVersionNativeCustomTemplateBriefing(): String? = dfpMinCustomTemplateBriefing

    fun getDFPMinAppVersionPromotedStoryboardCustomTemplate(): String? = dfpMinPromotedStoryboard

    fun getDFPMinAppVersionPromotedCollectionCustomTemplate(): String? = dfpMinPromotedCollection

    fun getDFPMinAppVersionFSACustomTemplate(): String? = dfpMinFsa

    fun getDFPMinAppVersionBanner(): Map<String, String> = dfpMinBanner.orEmpty()

    fun getDFPMinAppVersionBannerBriefing(): Map<String, String> = dfpMinBannerBriefing.orEmpty()

    fun getAppRatingURL(): String = appRatingUrl

    fun getAppRatingBriefingURL(): String = appRatingBriefingUrl

    /** Milliseconds a page may load before the slow-load notice shows; 0 turns the notice off. */
    fun getWebViewErrorWaitDurationMs(): Long = webViewErrorWaitDuration

    /** How many notifications to fetch; 0 keeps the fetcher's own limit. */
    fun getNotificationFetchLimitOverride(): Int = notificationFetchLimit

    /** User ids that see debug output in web views. */
    fun getDebugUsers(): List<String> = debugUserIds

    fun getDisableOpenMeasurementSDK(): Boolean = openMeasurementDisabled

    fun getDisableAmazonTAM(): Boolean = amazonTamDisabled

    fun getDisableAmazonTAMBriefing(): Boolean = amazonTamBriefingDisabled

    class Pin {
        var pin: String? = null
    }
}

/** Push notification switches, grouped by the title key of each settings group. */
class PushNotificationSettingInfo {
    var groups: Map<String, List<String>>? = null

    fun getSettingsForGroup(groupTitleKey: String): List<String>? = groups?.get(groupTitleKey)
}

/** A third-party or internal service the app can show or sign in to (services.json). */
class ConfigService {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var icon32URL: String? = null
    @JvmField var icon64URL: String? = null
    @JvmField var domains: List<String>? = null
    @JvmField var canRead: Boolean = false
    @JvmField var canShare: Boolean = true
    @JvmField var canLike: Boolean = true
    @JvmField var canReply: Boolean = true
    @JvmField var shareItemSingular: String? = null
    @JvmField var meteringShowRoadblockViewsEverywhere: Boolean = false
    /** Device models the service is offered on (the "thanks" service on Samsung phones). */
    @JvmField var whitelistedDeviceNames: List<String>? = null

    /** The name of the share action in menus, such as "Share". */
    fun singularShareItemString(): String? = shareItemSingular

    override fun equals(other: Any?): Boolean = other is ConfigService && id == other.id

    override fun hashCode(): Int = id?.hashCode() ?: 0
}

/** A content edition (language and region) the user can pick. */
class ConfigEdition {
    var displayName: String? = null
    var language: String? = null
    var locale: String? = null
    var currentEdition: Boolean = false
}

/** The content guide behind the explore tab: folders of sections. */
class ConfigContentGuide {
    var sections: List<ConfigFolder>? = null
    var editions: List<ConfigEdition>? = null
}

/** The editorially picked boards offered when building a home carousel. */
class EditorialBoards {
    var results: List<TopicInfo> = emptyList()
}

/** A row of the explore drawer. [itemType] tells rows apart; folders hold [children]. */
abstract class ContentDrawerListItem {
    abstract val itemType: Int

    open val children: List<ContentDrawerListItem>? get() = null

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_HEADER_WITH_GUIDE_SWITCHER = 1
        const val TYPE_CAROUSEL = 2
        const val TYPE_FOLDER = 3
        const val TYPE_SECTION = 4
    }
}

class ContentDrawerListItemHeader(val title: String?, val subtitle: String?) : ContentDrawerListItem() {
    override val itemType: Int get() = TYPE_HEADER
}

/** The header of the first tab, which also switches between content guides. */
class ContentDrawerListItemHeaderWithGuideSwitcher(val guideSwitch: GuideSwitch) : ContentDrawerListItem() {
    override val itemType: Int get() = TYPE_HEADER_WITH_GUIDE_SWITCHER
}

/** Which content guide is showing: the regular one or the premium one. */
class GuideSwitch(var premium: Boolean = false)

/** The spotlight carousel at the top of the first tab. */
class CarouselCard : ContentDrawerListItem() {
    var sections: List<ConfigSection> = emptyList()

    override val itemType: Int get() = TYPE_CAROUSEL
}

/** A folder of the content guide: a tab of the explore screen, holding sections. */
class ConfigFolder : ContentDrawerListItem() {
    var title: String? = null
    var groupid: String? = null
    var sections: List<ConfigSection>? = null

    override val itemType: Int get() = TYPE_FOLDER

    override val children: List<ContentDrawerListItem>? get() = sections

    fun isGroup(groupId: String): Boolean = groupid == groupId
}

/** A section of the content guide; with a [brick] it shows as an image tile. */
class ConfigSection : ContentDrawerListItemSection() {
    var subhead: String? = null
    var brick: Brick? = null
}

/**
 * An image tile of the explore screen. [perRow] tiles share a row; a tile that starts a shared
 * row is replaced by a [DualBrick] or [TripleBrick] holding the others.
 */
open class Brick {
    var imageURL: String? = null
    var width: Int = 0
    var height: Int = 0
    var perRow: Int = 1
    var showTitle: Boolean = false

    /** The section this tile opens. */
    @Transient
    var section: ConfigSection? = null

    /** Copies [brick]'s look into this tile. */
    fun setBrick(brick: Brick?) {
        if (brick == null) return
        imageURL = brick.imageURL
        width = brick.width
        height = brick.height
        perRow = brick.perRow
        showTitle = brick.showTitle
        section = brick.section
    }
}

class DualBrick : Brick() {
    var childBrick: Brick? = null
}

class TripleBrick : Brick() {
    var secondColumn: Brick? = null
    var thirdColumn: Brick? = null
}
