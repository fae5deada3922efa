package flipboard.service

import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Commentary
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import reactive.EventSubject
import reactive.ResultWrapper
import flipboard.toolbox.usage.UsageEvent
import toolbox.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One feed: a topic, magazine, profile, board or service feed. Its descriptor ([tocSection]) is
 * what the user's section list persists; [meta] and [items] come from the server through
 * [SectionFetcher] and live in memory. Fetch progress is posted on [itemEventBus].
 */
class Section(val tocSection: TocSection) {

    constructor(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) :
            this(TocSection(remoteId, feedType).also {
                it.title = title
                it.service = service ?: "flipboard"
                it.imageURL = imageUrl
                it._private = isPrivate
            })

    /** A fixed section: [items] are given, nothing is fetched. */
    constructor(remoteId: String, feedType: String?, title: String?, items: List<FeedItem>, sidebar: List<SidebarGroup>?) :
            this(remoteId, feedType, title, "flipboard", null, false) {
        isStaticFeed = true
        setItems(items)
        sidebarGroups = sidebar ?: emptyList()
        isLoaded = true
    }

    constructor(link: FeedSectionLink) : this(link.remoteid ?: "", link.feedType, link.title, link.service,
            link.imageURL ?: link.image?.getLargestAvailableUrl(), link._private)

    constructor(link: ValidSectionLink) : this(link.remoteId, link.feedType, link.title, link.service, link.image?.largestAvailableUrl,
            link.isPrivate)

    constructor(feedSection: FeedSection) : this(feedSection.remoteid, feedSection.feedType, feedSection.title, feedSection.service,
            feedSection.imageURL, feedSection._private)

    constructor(item: FeedItem) : this(item.section?.remoteid ?: item.remoteid ?: item.id, item.section?.feedType ?: item.feedType,
            item.section?.title ?: item.title, item.section?.service ?: item.service, null, item.section?._private ?: item._private)

    constructor(item: ContentDrawerListItemSection) : this(item.remoteid.toString(), item.feedType, item.title, item.service, item.imageURL,
            item._private)

    constructor(topic: TopicInfo) : this(topic.remoteid, FEED_TYPE_TOPIC, topic.title, "flipboard", null, false)

    constructor(result: SearchResultItem) : this(result.remoteid.toString(), result.feedType, result.title, result.service,
            result.imageURL, false)

    /** The feed of a connected service account. */
    constructor(userService: UserService) : this("auth/${userService.service}", FEED_TYPE_SERVICE, userService.name,
            userService.service, userService.profileImage?.getLargestAvailableUrl(), false)

    /** The profile of the signed-in user's account. */
    constructor(account: Account) : this(account.profileSectionId, FEED_TYPE_PROFILE, account.name, account.service,
            account.avatarUrl, false)

    /** A first-run section named by the server's first launch config. */
    constructor(link: FeedSectionLink, title: String?) : this(link.remoteid ?: "", link.feedType, title ?: link.title, link.service,
            link.imageURL, link._private)

    /** The id the feed is fetched with; it never changes. */
    @get:JvmName("sectionIdValue")
    val sectionId: String = tocSection.remoteid

    fun getSectionId(): String = sectionId

    /** The server's identity of the section; a section fetched under a today-feed id is renamed to its topic. */
    var remoteId: String
        get() = tocSection.remoteid
        set(value) {
            tocSection.remoteid = value
        }

    var title: String?
        @JvmName("titleText") get() = meta.title ?: tocSection.title
        set(value) {
            tocSection.title = value
        }

    val service: String
        get() = tocSection.service ?: "flipboard"

    val feedType: String?
        get() = meta.feedType ?: tocSection.feedType

    val type: String?
        get() = feedType

    val description: String?
        get() = meta.description ?: tocSection.description

    val boardId: String?
        get() = tocSection.boardId

    /** The image to show for the section: the meta's tile, then the meta's and the descriptor's image. */
    val imageUrl: String?
        get() = meta.tileImage?.getLargestAvailableUrl() ?: meta.imageURL ?: tocSection.imageURL ?: tocSection.image?.getLargestAvailableUrl()

    /** The URL of the section's image. */
    val image: String?
        get() = imageUrl

    val isPrivate: Boolean
        get() = tocSection._private

    var meta: Meta = Meta()
        @JvmName("metaValue") get
        private set
    private var hasMeta = false

    fun getMeta(): Meta = meta

    fun getTitle(): String? = title

    val metadata: Meta
        @JvmName("metadataValue") get() = meta

    fun getMetadata(): Meta = meta

    var sidebarGroups: List<SidebarGroup> = emptyList()
        @JvmName("sidebarGroupList") get
        internal set

    /** The paging token of the server's last page, null when there is no more to load. */
    @Volatile
    var pageKey: String? = null
        internal set

    @Volatile
    var neverLoadMore = false
        internal set

    private val itemList = CopyOnWriteArrayList<FeedItem>()
    private val itemsSubject = BehaviorSubject.createDefault<List<FeedItem>>(emptyList())
    private val observers = CopyOnWriteArrayList<Observer<Section, Message, Any?>>()

    /** Fetch progress of this section. */
    val itemEventBus = EventSubject<SectionItemEvent>()

    /** The current items, then every new list after a fetch. */
    val itemsObservable: Observable<List<FeedItem>>
        get() = itemsSubject.hide()

    private val sectionChangeSubject = EventSubject<SectionChange>()

    /** Changes of the section itself, such as an invite arriving for it. */
    val sectionChangedObservable: Observable<SectionChange>
        get() = sectionChangeSubject.events()

    @Volatile
    var isFetching = false
        @JvmName("fetching") get
        internal set

    var isLoaded = false
        @JvmName("loaded") get
        internal set

    /** Time of the last fetch, null before the first. */
    var lastUpdated: Long? = null
        internal set

    private var isStaticFeed = false
    private var urlQuery: String? = null
    private var extraParams: Map<String, Any>? = null
    private var callback: ((Section) -> Unit)? = null
    var adMetrics: AdMetricValues? = null
        private set

    /** The ad the section was opened from, 0 when none. */
    var adId: Long = 0
        private set
    var adType: String? = null
        private set
    /** The value the usage of a section opened from an ad reports, so the ad gets the credit. */
    var adTrackingValue: String? = null
        private set
    /** The section this one was opened from. */
    var referringSectionId: String? = null
        private set

    val items: List<FeedItem>
        get() = itemList

    val loadedItems: List<FeedItem>
        get() = itemList

    val feedItems: List<FeedItem>
        get() = itemList

    // Kinds of section

    val isTopic: Boolean
        @JvmName("isTopicFeedType") get() = feedType == FEED_TYPE_TOPIC

    fun isTopic(): Boolean = isTopic

    fun isTopicFeed(): Boolean = isTopic || remoteId.startsWith("flipboard/topic")

    fun isTopicGroup(): Boolean = meta.isTopicGroup

    val isProfile: Boolean
        @JvmName("isProfileFeedType") get() = feedType == FEED_TYPE_PROFILE

    fun isProfile(): Boolean = isProfile

    val isUserProfile: Boolean
        get() = isProfile && remoteId == FlipboardManager.instance.user.getAccount("flipboard")?.profileSectionId

    val isMagazine: Boolean
        @JvmName("isMagazineFeedType") get() = feedType == FEED_TYPE_MAGAZINE

    fun isMagazine(): Boolean = isMagazine

    fun isCommunityGroup(): Boolean = feedType == FEED_TYPE_COMMUNITY_GROUP

    val isCommunity: Boolean
        get() = isCommunityGroup()

    val isGroup: Boolean
        get() = meta.isGroup || isCommunityGroup()

    val isGroupMagazine: Boolean
        get() = isMagazine && meta.isGroup

    val isCoverStories: Boolean
        @JvmName("isCoverStoriesSection") get() = remoteId == COVER_STORIES_ID

    fun isCoverStories(): Boolean = isCoverStories

    fun isCover(): Boolean = isCoverStories || meta.isCover

    val isCoverSection: Boolean
        get() = meta.isCover

    val isNotifications: Boolean
        get() = remoteId == NOTIFICATIONS_ID

    fun isFollowingFeed(): Boolean = feedType == FEED_TYPE_FOLLOWING

    fun isStatic(): Boolean = isStaticFeed

    val isCurated: Boolean
        get() = meta.curated

    val isCuratedPackage: Boolean
        get() = feedType == FEED_TYPE_CURATED_PACKAGE

    val isFeatured: Boolean
        get() = meta.featured

    val isBoxed: Boolean
        get() = meta.boxed

    val isLocal: Boolean
        get() = meta.local

    /** Shown as a vertical card list (the newer layout) rather than flipped pages. */
    val isVerticalLayout: Boolean
        get() = meta.verticalLayout

    fun isQuaraVan(): Boolean = meta.verticalLayout || meta.subsections.isNotEmpty()

    fun usesAltLayout(): Boolean = meta.altLayout != null

    fun altLayout(): String? = meta.altLayout

    val isSingleColumn: Boolean
        get() = meta.singleColumn

    val isSingleSection: Boolean
        get() = meta.subsections.isEmpty()

    fun isSingleItemSection(): Boolean = meta.singleItem

    val isLayoutLocked: Boolean
        get() = meta.layoutLocked

    val isHeaderEnabled: Boolean
        get() = !meta.hideHeader

    val hasHeaderView: Boolean
        get() = isHeaderEnabled

    fun hasDisclaimer(): Boolean = !meta.disclaimer.isNullOrEmpty()

    fun hasCoverActions(): Boolean = isCoverStories || meta.dynamicFeed

    fun hidesAttribution(): Boolean = meta.hideAttribution

    fun isCoveredByDiscoverFeed(): Boolean = meta.coveredByDiscover

    fun isAdTargetingEnabled(): Boolean = !meta.noAdTargeting

    val isUnhidingEnabled: Boolean
        get() = isCoverStories

    val contentDensity: String?
        get() = meta.contentDensity

    val nglFeedConfig: NglFeedConfig
        get() = meta.nglFeedConfig ?: NglFeedConfig()

    val prefetchMode: String?
        get() = meta.prefetchMode

    val subhead: String?
        get() = meta.subhead

    val tileImage: Image?
        get() = meta.tileImage

    val feedId: String
        @JvmName("feedIdValue") get() = sectionId

    fun feedId(): String = sectionId

    fun getFeedId(): String = sectionId

    /** The id of a group section's group, for the screens that load groups by id. */
    val id: String?
        get() = sectionId

    val displayName: String?
        get() = meta.displayName

    /** The name of a topic section, null for other kinds. */
    val topicName: String?
        get() = if (isTopic) title else null

    fun hasDisplayName(): Boolean = !displayName.isNullOrEmpty()

    val magazineTarget: String?
        get() = meta.magazineTarget

    val authorUserId: String?
        get() = meta.authorUserId

    /** Whether the feed offers its share and section actions. */
    val actionsInfo: Boolean
        get() = meta.canShare

    /** What the section tells about itself (description, author...). */
    val sectionInfo: Meta
        get() = meta

    /** More cover stories can be loaded below the ones shown. */
    val isCoverStoriesAvailable: Boolean
        get() = isCoverStories && !neverLoadMore

    fun sectionId(): String = sectionId

    fun remoteId(): String = remoteId

    fun service(): String = service

    /** The meta the server sent, or null before any arrived. */
    fun meta(): Meta? = if (hasMeta) meta else null

    fun needsMeta(): Boolean = !isStaticFeed && !isPlaceholder()

    fun isPlaceholder(): Boolean = remoteId.isEmpty()

    fun isFetching(): Boolean = isFetching

    fun isLoaded(): Boolean = isLoaded

    fun lastUpdated(): Long? = lastUpdated

    fun isEndOfFeed(): Boolean = isLoaded && (neverLoadMore || pageKey == null)

    val isFull: Boolean
        get() = isEndOfFeed()

    fun needsFetch(): Boolean = !isStaticFeed && !isFetching && (!isLoaded || itemList.isEmpty())

    // Following, ownership and permissions

    val isFollowing: Boolean
        get() = FlipboardManager.instance.user.isFollowing(this)

    fun isFollowed(): Boolean = isFollowing

    val isFollowable: Boolean
        @JvmName("isFollowableSection") get() = !isCoverStories && !isNotifications && !isStaticFeed && !meta.followDisabled

    fun isFollowable(): Boolean = isFollowable

    fun isFollowableBy(user: AppSettings): Boolean = isFollowable && !isOwnedBy(user)

    fun isFollowable(user: AppSettings): Boolean = isFollowableBy(user)

    fun isFollowHidden(): Boolean = meta.followDisabled

    fun isFollowDisabled(): Boolean = meta.followDisabled

    val canFollow: Boolean
        get() = isFollowable

    val supportsFollowButton: Boolean
        get() = isFollowable

    fun isOwnedBy(user: AppSettings): Boolean {
        val owner = meta.authorUserId ?: return false
        return owner == user.uid
    }

    val isOwned: Boolean
        get() = isOwnedBy(FlipboardManager.instance.user)

    val isOwnedByUser: Boolean
        get() = isOwned

    val isContributor: Boolean
        get() = meta.isContributor

    val isEditable: Boolean
        get() = isOwned || isContributor

    val isManageable: Boolean
        get() = isOwned

    val isReadOnly: Boolean
        @JvmName("isReadOnlySection") get() = !isEditable

    fun isReadOnly(): Boolean = isReadOnly

    val isPersonalizable: Boolean
        get() = isTopic && !meta.personalizeDisabled

    val supportsPersonalization: Boolean
        get() = isPersonalizable

    val isPersonalized: Boolean
        get() = meta.personalized

    val canPersonalize: Boolean
        @JvmName("canPersonalizeSection") get() = isPersonalizable && !FlipboardManager.instance.user.isLoggedOut

    fun canPersonalize(): Boolean = canPersonalize

    fun isCustomizable(): Boolean = isTopic || isCoverStories

    val canShare: Boolean
        get() = meta.canShare

    /** A private section is shared only by its owner. */
    fun canShare(user: AppSettings): Boolean = canShare && (!isPrivate || isOwnedBy(user))

    val isHidden: Boolean
        get() = FlipboardManager.instance.user.isSectionHidden(this)

    fun isHidden(item: FeedItem): Boolean = FlipboardManager.instance.user.isItemHidden(item, false)

    // Identity

    fun hasRemoteId(id: String?): Boolean = id != null && (id == remoteId || id == sectionId)

    fun matchesRemoteId(id: String?): Boolean = hasRemoteId(id)

    fun isSameSection(other: Section?): Boolean = other != null && (other === this || topicMatcher.matches(remoteId, other.remoteId))

    fun isSameSection(link: FeedSectionLink?): Boolean = link != null && topicMatcher.matches(remoteId, link.remoteid)

    fun toValidSectionLink(): ValidSectionLink = ValidSectionLink(remoteId, type = feedType, feedType = feedType, title = title,
            description = description, image = imageUrl?.let { Image(it).toValidImage() }, service = service, isPrivate = isPrivate,
            boardId = boardId)

    // Items

    fun setItems(newItems: List<FeedItem>) {
        itemList.clear()
        addItems(newItems)
    }

    /** Appends [newItems], each told its place in the feed. */
    fun addItems(newItems: List<FeedItem>) {
        newItems.forEachIndexed { i, item -> item.itemInsertIndex = itemList.size + i }
        itemList.addAll(newItems)
        itemsSubject.onNext(ArrayList(itemList))
    }

    /** The items with hidden ones and their hidden children left out, in feed order. */
    fun prepareItems(): List<FeedItem> = itemList.filterNot { shouldHideItem(it) }

    fun shouldHideItem(item: FeedItem): Boolean = FlipboardManager.instance.user.isItemHidden(item, false)

    fun isItemMuted(item: FeedItem): Boolean = FlipboardManager.instance.user.isItemMuted(item)

    fun isExcluded(item: FeedItem): Boolean = shouldHideItem(item)

    fun findFeedItem(id: String?): FeedItem? {
        if (id == null) return null
        for (item in itemList) {
            if (item.id == id) return item
            item.items?.firstOrNull { it.id == id }?.let { return it }
        }
        return null
    }

    fun findItemById(id: String?): FeedItem? = findFeedItem(id)

    /** The items already loaded, or null when the section has never been fetched. */
    fun cachedFeed(): List<FeedItem>? = if (isLoaded) items else null

    /**
     * Replays the section's state for a screen that shows it again: an init, every item, then
     * done. The items must not be fetched again for this.
     */
    fun getExistingItems(): Observable<SectionItemEvent> = Observable.fromCallable {
        val events = ArrayList<SectionItemEvent>()
        events.add(SectionItemEvent.LoadStarted(this, false, isLoaded))
        if (hasMeta) events.add(SectionItemEvent.MetaLoaded(this, false))
        itemList.forEach { events.add(SectionItemEvent.ItemAdded(this, false, it)) }
        events.add(SectionItemEvent.LoadFinished(this, false))
        events
    }.flatMapIterable { it }

    // Meta and fetch state used by SectionFetcher

    internal fun applyMeta(newMeta: Meta) {
        meta = newMeta
        hasMeta = true
        newMeta.title?.let { if (tocSection.title.isNullOrEmpty()) tocSection.title = it }
        sectionEventsBus.post(SectionEvent.MetaModified(this))
        newMeta.invite?.let { postSectionChange(SectionChange.InviteReceived(it)) }
    }

    /** Extra query text the server uses to build this section's feed. */
    fun setUrlQuery(query: String?) {
        urlQuery = query
    }

    /** Extra query parameters of this section's fetches (for example the description of a section opened from a link). */
    fun setExtraParams(params: Map<String, Any>?) {
        extraParams = params
    }

    /** The extra parameters of the next fetch of this section. */
    internal fun fetchParameters(): Map<String, Any> {
        val params = HashMap<String, Any>()
        urlQuery?.let { params["q"] = it }
        extraParams?.let { params.putAll(it) }
        return params
    }

    fun setLastFetchTime(time: Long) {
        lastUpdated = if (time <= 0L) null else time
    }

    fun setCallback(callback: ((Section) -> Unit)?) {
        this.callback = callback
    }

    internal fun onFetchEnded() {
        callback?.invoke(this)
        observers.forEach { it.onEvent(this, Message.END_UPDATE, null) }
    }

    internal fun onFetchStarted() {
        observers.forEach { it.onEvent(this, Message.BEGIN_UPDATE, null) }
    }

    /** True once the section has items to show. */
    val isPopulated: Boolean
        get() = isLoaded && itemList.isNotEmpty()

    fun addObserver(observer: Observer<Section, Message, Any?>) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer<Section, Message, Any?>) {
        observers.remove(observer)
    }

    /** Nothing holds changes back for a later load. */
    fun hasPendingChanges(): Boolean = false

    fun applyPendingChanges() {}

    /** The section's own item (a magazine's cover entry), which carries its owner and contributors. */
    fun getSectionItem(): FeedItem? = meta.sectionItem

    val authorDisplayName: String?
        get() = meta.authorDisplayName ?: meta.sectionItem?.authorDisplayName

    /** The contributors of a magazine: the commentary of its section item of type "contributor". */
    fun getContributors(): List<Commentary> = commentaries ?: emptyList()

    val commentaries: List<Commentary>?
        get() = meta.sectionItem?.commentary?.commentary?.filter { it.type == CONTRIBUTOR }

    fun removeContributor(contributor: Commentary, callback: @JvmSuppressWildcards FollowSuggestionSource.Callback<Map<String, Any?>>) =
            removeContributor(meta.magazineTarget ?: remoteId, contributor, callback)

    /** Removes [contributor] from this magazine on the server, then from [getContributors]. */
    fun removeContributor(magazineTarget: String, contributor: Commentary,
                          callback: @JvmSuppressWildcards FollowSuggestionSource.Callback<Map<String, Any?>>) {
        val userId = contributor.userid
        if (userId == null) {
            callback.onError("contributor without user id")
            return
        }
        FlipboardManager.instance.feedFetcher.removeContributor(magazineTarget, userId, object : FollowSuggestionSource.Callback<Map<String, Any?>>() {
            override fun onSuccess(result: Map<String, Any?>) {
                meta.sectionItem?.commentary?.let { item -> item.commentary = item.commentary?.filterNot { it.userid == userId } }
                sectionEventsBus.post(SectionEvent.Updated(this@Section))
                callback.onSuccess(result)
            }

            override fun onError(message: String?) = callback.onError(message)
        })
    }

    fun addMetricValues(values: AdMetricValues?) {
        adMetrics = values
    }

    fun setAdMetricValues(values: AdMetricValues?) {
        adMetrics = values
    }

    fun setAdId(id: Long) {
        adId = id
    }

    fun setAdTrackingValue(value: String?) {
        adTrackingValue = value
    }

    fun setReferringSectionId(id: String?) {
        referringSectionId = id
    }

    /** What the usage events of this section report about it. */
    class UsageData(val sectionId: String, val feedType: String?, val referringSectionId: String?, val adId: Long, val adTrackingValue: String?)

    val usageData: UsageData
        get() = UsageData(remoteId, feedType, referringSectionId, adId, adTrackingValue)

    val usageInfo: UsageData
        get() = usageData

    /** The owner of the section (a magazine's author), as its meta describes them. */
    val owner: Meta
        get() = meta

    /** The key of the section among the home carousel favorites. */
    val favoriteKey: String
        get() = remoteId

    /** A feed of its own, not a topic built from sub-feeds. */
    val isPlainFeed: Boolean
        get() = !isTopic && meta.subsections.isEmpty()

    /** The id the server's board calls use: the board id, or the section's own id. */
    val tocRemoteId: String
        get() = tocSection.boardId ?: remoteId

    /** The id of the section's source (its service user or publisher). */
    val sourceId: String
        get() = remoteId.substringAfterLast('/')

    /** The item shown as the section's preview, its first item with an image. */
    val previewItem: FeedItem?
        get() = itemList.firstOrNull { it.availableImage != null }

    /** The author of a profile section, when the server named them. */
    val profileAuthor: FeedSectionLink?
        get() = meta.profileSectionLink

    /** The kind of content of the section, for the browser's usage events. */
    val contentType: String?
        get() = feedType

    /** The sidebar groups (metrics, magazines of a profile) now, then after each fetch. */
    fun getSidebarGroups(): Observable<List<SidebarGroup>> = itemsObservable.map { sidebarGroups }.distinctUntilChanged()

    fun getSidebarGroupsObservable(): Observable<List<SidebarGroup>> = getSidebarGroups()

    /** The sidebar metric of type [type] (for example "follower"), now and after each fetch. */
    fun getMetric(type: String): Observable<ResultWrapper<Metric>> =
            getSidebarGroups().map { groups -> ResultWrapper(groups.flatMap { it.metrics.orEmpty() }.firstOrNull { it.type == type }) }

    /** A text shown instead of each item's attribution (for example on a curated package). */
    fun getAttributionOverride(): String? = meta.attributionOverride

    /** Local settings of this section, kept in the main preferences. */
    fun sectionPrefs(): SectionPrefs = SectionPrefs(sectionId)

    class SectionPrefs(private val sectionId: String) {
        var lastShownFollowDiscoveryTimeMillis: Long
            get() = PreferenceStore.main().getLong("follow_discovery_shown_$sectionId", 0L)
            set(value) {
                PreferenceStore.main().edit().putLong("follow_discovery_shown_$sectionId", value).apply()
            }
    }

    /** Reports an action of the user on this section (for example removing it from home) and whether it worked. */
    fun trackUsage(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String, success: Int) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, remoteId)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    /** Stores the descriptor again after a change (title, root topic...). */
    fun saveChanges() {
        FlipboardManager.instance.user.saveSection(this)
    }

    fun postSectionChange(change: SectionChange) {
        sectionChangeSubject.post(change)
    }

    override fun equals(other: Any?): Boolean = other is Section && other.sectionId == sectionId

    override fun hashCode(): Int = sectionId.hashCode()

    override fun toString(): String = "Section($sectionId, $title)"

    enum class Message {
        BEGIN_UPDATE,
        END_UPDATE;

        val isEndMessage: Boolean
            get() = this == END_UPDATE
    }

    /** A link to a web page of the section's source, offered in its menu. */
    class WebLink {
        var title: String = ""
        var url: String = ""
    }

    sealed class SectionChange {
        /** An invite to contribute to this section. */
        class InviteReceived(val invite: flipboard.model.Invite) : SectionChange()
    }

    /**
     * What the server tells about a section besides its items (the "metadata" entry of its feed).
     * All fields have defaults, so a partial entry parses.
     */
    class Meta {
        var title: String? = null
        var description: String? = null
        var feedType: String? = null
        var imageURL: String? = null
        var tileImage: Image? = null
        var subhead: String? = null
        var authorDisplayName: String? = null
        var authorDescription: String? = null
        var authorUsername: String? = null
        var authorImage: Image? = null
        var authorUserId: String? = null
        var mastheadLogoLight: Image? = null
        var mastheadLogoDark: Image? = null
        var profileSectionLink: FeedSectionLink? = null
        /** The brand that sponsors the section, shown above its items. */
        var sponsoredAuthor: FeedSectionLink? = null
        var magazineTarget: String? = null
        /** Set when the section was opened from an invite link: the offer to contribute to it. */
        var invite: flipboard.model.Invite? = null
        var adHints: AdHints? = null
        var canShare: Boolean = true
        var member: Boolean = false
        var isContributor: Boolean = false
        var numbered: Boolean = false
        var dynamicFeed: Boolean = false
        var videoIcon: Boolean = false
        var ecommerceCheckoutURL: String? = null
        var isGroup: Boolean = false
        var isTopicGroup: Boolean = false
        var isCover: Boolean = false
        var curated: Boolean = false
        var featured: Boolean = false
        var boxed: Boolean = false
        var local: Boolean = false
        var verticalLayout: Boolean = false
        var singleColumn: Boolean = false
        var singleItem: Boolean = false
        var layoutLocked: Boolean = false
        var hideHeader: Boolean = false
        var hideAttribution: Boolean = false
        var coveredByDiscover: Boolean = false
        var noAdTargeting: Boolean = false
        var followDisabled: Boolean = false
        var personalizeDisabled: Boolean = false
        var personalized: Boolean = false
        var disclaimer: String? = null
        var attributionOverride: String? = null
        /** Why the section shows its items, used when an item gives no reason of its own. */
        var reasonSimple: flipboard.model.FeedItemReason? = null
        var displayName: String? = null
        var webLinks: List<WebLink> = emptyList()
        var altLayout: String? = null
        var contentDensity: String? = null
        var prefetchMode: String? = null
        var nglFeedConfig: NglFeedConfig? = null
        var subsections: List<FeedSectionLink> = emptyList()
        var sectionItem: FeedItem? = null
        /** The id of the topic a board or favorite belongs to. */
        @set:JvmName("assignRootTopic")
        var rootTopic: String? = null

        fun isMember(): Boolean = member

        fun setRootTopic(id: String?) {
            rootTopic = id
        }

        /** The light masthead avatar is not shown. */
        fun setMastHeadAvatarLight(image: Image?) {}
    }

    /**
     * Progress of one fetch of this section's items, posted on [itemEventBus]: [LoadStarted], then
     * [MetaLoaded] and one [ItemAdded] per item, then [LoadFinished] or [Error]. The same events
     * are known by other names, given by the interfaces they implement: [Event] (Init, Loaded,
     * Update, Done, Error, Mute), [ItemEvent] (Loaded, ItemAdded, UpdateFinished, Ended) and
     * [SectionEvent] (Loading, Loaded, Failed).
     */
    sealed class SectionItemEvent(override val section: Section, override val isLoadMore: Boolean) : Event, ItemEvent, SectionEvent {

        override val isLoadingMore: Boolean
            get() = isLoadMore

        class LoadStarted(section: Section, isLoadMore: Boolean, override val isLoaded: Boolean) :
                SectionItemEvent(section, isLoadMore), Loading, Event.Init, SectionEvent.Loading

        class MetaLoaded(section: Section, isLoadMore: Boolean) :
                SectionItemEvent(section, isLoadMore), Event.Loaded, ItemEvent.Loaded

        class ItemAdded(section: Section, isLoadMore: Boolean, override val item: FeedItem) :
                SectionItemEvent(section, isLoadMore), Event.Update, ItemEvent.ItemAdded

        class LoadFinished(section: Section, isLoadMore: Boolean) : SectionItemEvent(section, isLoadMore), Success, FetchEnded,
                Event.Done, ItemEvent.UpdateFinished, ItemEvent.Ended, SectionEvent.Loaded

        class Error(section: Section, isLoadMore: Boolean, val error: Throwable?) :
                SectionItemEvent(section, isLoadMore), FetchEnded, Event.Error, SectionEvent.Failed

        /** Items of the section were muted; [payload] names what was muted. */
        class Muted(section: Section, override val payload: String) : SectionItemEvent(section, false), Event.Mute

        interface Loading {
            val isLoadMore: Boolean
            val isLoaded: Boolean
        }

        interface Success

        interface FetchEnded
    }

    /** The fetch events under their first names; see [SectionItemEvent]. */
    interface Event {
        val section: Section
        val isLoadingMore: Boolean

        interface Init : Event
        interface Loaded : Event
        interface Update : Event {
            val item: FeedItem
        }

        interface Done : Event
        interface Error : Event
        interface Mute : Event {
            val payload: String
        }
    }

    /** The fetch events under a second set of names; see [SectionItemEvent]. */
    interface ItemEvent {
        val isLoadMore: Boolean

        interface Loaded : ItemEvent
        interface ItemAdded : ItemEvent {
            val item: FeedItem
        }

        interface UpdateFinished : ItemEvent
        interface Ended : ItemEvent
    }

    /**
     * Section-level events: fetch progress under a third set of names, and changes of a section's
     * meta, posted on [sectionEventsBus] for every section.
     */
    interface SectionEvent {
        val section: Section
        val isLoadMore: Boolean

        interface Loading : SectionEvent
        interface Loaded : SectionEvent
        interface Failed : SectionEvent

        /** The section's meta changed. */
        class MetaModified(override val section: Section) : SectionEvent {
            override val isLoadMore: Boolean
                get() = false
        }

        /** The section was changed by the user (renamed, contributors changed...). */
        class Updated(override val section: Section) : SectionEvent {
            override val isLoadMore: Boolean
                get() = false
        }
    }

    /** Compares section ids as the server does: case-insensitive, with or without a "/section" suffix. */
    class TopicMatcher {
        fun matches(a: String?, b: String?): Boolean {
            if (a == null || b == null) return false
            return normalize(a) == normalize(b)
        }

        private fun normalize(id: String): String = id.lowercase().removeSuffix("/section")
    }

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_COMMUNITY_GROUP = "community"
        const val FEED_TYPE_CURATED_PACKAGE = "curated_package"
        const val FEED_TYPE_FOLLOWING = "following"
        const val FEED_TYPE_SERVICE = "service"

        private const val CONTRIBUTOR = "contributor"

        const val COVER_STORIES_ID = "auth/flipboard/coverstories"
        const val NOTIFICATIONS_ID = "auth/flipboard/notifications"

        @JvmField
        val topicMatcher = TopicMatcher()

        /** Section-level events of all sections: meta changes and user edits. */
        @JvmField
        val sectionEventsBus = EventSubject<SectionEvent>()

        @JvmStatic
        fun fromValidSectionLink(link: ValidSectionLink): Section = Section(link)

        /** Whether two section ids name the same section; see [TopicMatcher]. */
        @JvmStatic
        fun sameId(a: String?, b: String?): Boolean = topicMatcher.matches(a, b)
    }
}
