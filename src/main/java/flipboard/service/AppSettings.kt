package flipboard.service

import android.appwidget.AppWidgetManager
import android.content.ContentValues
import androidx.annotation.StringRes
import flipboard.app.R
import flipboard.json.JsonUtils
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.model.UserState
import flipboard.model.ValidSectionLink
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import events.AccountEventBus
import events.NewAccountLoginEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import reactive.EventSubject
import toolbox.Observer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The current user (uid "0" is the guest): the service accounts, the followed sections, the
 * magazines and the server-kept user state (muted authors and sources). Everything is stored per
 * uid in FlipboardManager's database and loaded when the user is created; changes are posted on
 * [eventBus].
 */
class AppSettings(val uid: String) {

    val accounts: MutableMap<String, Account> = ConcurrentHashMap()

    /** The followed sections, cover stories first. */
    val sections: MutableList<Section> = CopyOnWriteArrayList()

    /** Every section handed out for this user (followed or only opened), by section id. */
    private val knownSections = ConcurrentHashMap<String, Section>()

    @Volatile
    var magazines: List<Magazine> = emptyList()
        private set

    @Volatile
    var contributorMagazines: List<Magazine> = emptyList()
        private set

    val allMagazines: List<Magazine>
        get() = magazines + contributorMagazines

    private val stateLock = Any()
    private var statePutInFlight = false
    private var stateChangedDuringPut = false

    @Volatile
    private var userState: UserState = UserState()

    private val observers = CopyOnWriteArrayList<Observer<AppSettings, Message, Any?>>()
    private val logger = Logger.create("user")

    @Volatile
    private var loaded = false
    @Volatile
    private var newAccount = false
    private val subscriptions = CompositeDisposable()
    @Volatile
    private var released = false

    /** Item changes for this user's feeds (an item updated or removed). */
    val itemEvents = EventSubject<ItemEvent>()

    /** Items hidden because the user muted them or their source. */
    val itemMessageBus = EventSubject<ItemMessage>()

    /** Sources muted or unmuted by the user. */
    val sourceEventBus = EventSubject<SourceEvent>()

    val eventBus: EventSubject<Event>
        get() = Companion.eventBus

    val coverStories: Section
    val notificationsSection: Section

    init {
        coverStories = registerSection(Section(Section.COVER_STORIES_ID, Section.FEED_TYPE_FOLLOWING, null, "flipboard", null, false))
        notificationsSection = registerSection(Section(Section.NOTIFICATIONS_ID, "notifications", null, "flipboard", null, false))
        load()
        subscriptions.add(AccountEventBus.get().events().subscribe { event ->
            if (event is NewAccountLoginEvent && FlipboardManager.instance.user === this) newAccount = true
        })
    }

    // Identity

    @JvmField
    val userId: String = uid

    val userID: String
        get() = uid

    val isLoggedIn: Boolean
        @JvmName("loggedIn") get() = uid != GUEST_UID && accounts.containsKey(FLIPBOARD)

    fun isLoggedIn(): Boolean = isLoggedIn

    val isLoggedOut: Boolean
        get() = !isLoggedIn

    val isSignedIn: Boolean
        @JvmName("signedIn") get() = isLoggedIn

    fun isSignedIn(): Boolean = isLoggedIn

    /** Whether the Flipboard account was created in this run (a sign-up rather than a sign-in). */
    fun isNewAccount(): Boolean = newAccount

    val isAnonymous: Boolean
        @JvmName("anonymous") get() = !isLoggedIn

    fun isAnonymous(): Boolean = isAnonymous

    /** Read-only users can read but not post, flip, comment or contribute. */
    fun isReadOnly(): Boolean = !isLoggedIn

    val isInitialized: Boolean
        get() = loaded

    fun isLoaded(): Boolean = loaded

    val isBriefingPlus: Boolean
        get() = FlipboardManager.instance.isBoxer

    val isPrivate: Boolean
        get() = getAccount(FLIPBOARD)?.getUserService()?.privateProfile == true

    /** The signed-in Flipboard account's details, null for guests. */
    val userDetails: UserService?
        get() = getAccount(FLIPBOARD)?.getUserService()

    val isFollowDisabled: Boolean
        get() = isBriefingPlus && isLoggedOut

    val isPersonalizeDisabled: Boolean
        get() = isBriefingPlus && isLoggedOut

    /** Whether topic headers show a follow button rather than the personalize action. */
    val prefersFollowButton: Boolean
        get() = PreferenceStore.main().getBoolean(PREF_PREFER_FOLLOW_BUTTON, false)

    /** Whether the cover page of a section is left out of its feed. */
    val isCoverHidden: Boolean
        get() = PreferenceStore.main().getBoolean(PREF_HIDE_COVER, false)

    /** A private profile does not show how many followers it has. */
    fun hidesFollowerCount(): Boolean = isPrivate

    val featureToggleEnabled: Boolean
        get() = PreferenceStore.secondary().getBoolean(FeatureToggles.PREF_KEY, false)

    /** Whether a home-screen widget of this app is placed. */
    val isWidgetEnabled: Boolean
        get() {
            val context = FlipboardManager.instance.appContext
            val widgets = AppWidgetManager.getInstance(context) ?: return false
            return widgets.installedProviders
                    .filter { it.provider.packageName == context.packageName }
                    .any { widgets.getAppWidgetIds(it.provider).isNotEmpty() }
        }

    fun describeUser(): String = "uid=$uid, accounts=${accounts.keys}, sections=${sections.size}, magazines=${magazines.size}"

    override fun toString(): String = "AppSettings($uid)"

    // Guest data expiry: a guest's data is reset after the expiration time the server gave.

    fun isExpired(now: Long): Boolean {
        val expiration = PreferenceStore.secondary().getLong(PREF_EXPIRATION, 0L)
        return expiration > 0L && now > expiration
    }

    fun updateExpiration(expiration: Long?) {
        PreferenceStore.secondary().edit().putLong(PREF_EXPIRATION, expiration ?: 0L).apply()
    }

    /** Drops the expired data: sections go back to the defaults and the expiry is cleared. */
    fun reset(expiration: Long?) {
        clearSections()
        updateExpiration(expiration)
        eventBus.post(ResetEvent(this))
        eventBus.post(SectionsChangedEvent(this))
    }

    // Accounts

    fun getAccount(service: String?): Account? = if (service == null) null else accounts[service]

    fun hasServiceAccount(service: String?): Boolean = getAccount(service) != null

    /** Adds or replaces the account of its service; an account without a service is ignored. */
    fun addAccount(account: Account) {
        if (account.service.isEmpty()) return
        accounts[account.service] = account
        saveAccount(account)
        eventBus.post(AccountsChangedEvent(this))
    }

    fun removeAccounts(toRemove: Collection<Account>) {
        for (account in toRemove) {
            accounts.remove(account.service)
            runInTransaction("accounts") { db -> db.delete("accounts", "uid = ? AND service = ?", arrayOf(uid, account.service)) }
        }
        eventBus.post(AccountsChangedEvent(this))
    }

    /** Forgets the sections of a logged-out service. */
    fun removeService(service: String) {
        sections.filter { it.service == service && it.remoteId.startsWith("auth/") }.forEach { unfollowLocally(it) }
        saveSections()
    }

    /** Replaces the accounts with the services the server reported. */
    fun setServices(services: List<UserService>?) {
        if (services == null) return
        val fresh = services.mapNotNull { service -> service.service?.let { it to Account(this, service) } }.toMap()
        accounts.keys.filterNot { fresh.containsKey(it) }.forEach { accounts.remove(it) }
        accounts.putAll(fresh)
        runInTransaction("accounts") { db ->
            db.delete("accounts", "uid = ?", arrayOf(uid))
            fresh.values.forEach { insertAccount(db, it) }
        }
        eventBus.post(AccountsChangedEvent(this))
    }

    // Sections

    /** The web links of the source [sourceId], from the meta of the sections of that source. */
    fun getWebLinks(sourceId: String): List<Section.WebLink> =
            knownSections.values.filter { it.sourceId == sourceId }.flatMap { it.meta.webLinks }.distinctBy { it.url }

    /** Every section handed out for this user. */
    fun knownSections(): List<Section> = knownSections.values.toList()

    private fun registerSection(section: Section): Section = knownSections.putIfAbsent(section.sectionId, section) ?: section

    fun findSection(id: String?): Section? {
        if (id == null) return null
        knownSections[id]?.let { return it }
        return sections.firstOrNull { it.hasRemoteId(id) } ?: knownSections.values.firstOrNull { it.hasRemoteId(id) }
    }

    fun getSection(id: String?): Section? = findSection(id)

    fun findSection(link: FeedSectionLink): Section? = findSection(link.remoteid)

    /** The section with this id, created and remembered when it is new. */
    fun sectionById(id: String): Section = findSection(id) ?: registerSection(Section(id, null, null, "flipboard", null, false))

    fun getOrCreateSection(id: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
            findSection(id) ?: registerSection(Section(id, feedType, title, service, imageUrl, isPrivate))

    fun getSectionByLink(link: FeedSectionLink): Section = findSection(link.remoteid) ?: registerSection(Section(link))

    fun getSectionByLink(link: ValidSectionLink): Section = findSection(link.remoteId) ?: registerSection(Section(link))

    fun getSection(link: FeedSectionLink): Section = getSectionByLink(link)

    /** Remembers [section] so other screens find it by id; it is not followed. */
    fun addSection(section: Section): Section = registerSection(section)

    /** Follows [section]; [from] names the screen for the usage event. */
    fun addSection(section: Section, from: String?): Section = addFollowed(section, -1, true, from, null, null)

    /**
     * Follows [section] at [position] (negative: at the end). [notify] posts the change events;
     * several sections added in a row notify only with the last.
     */
    fun addSection(section: Section, position: Int, syncToServer: Boolean, notify: Boolean, from: String?, adMetric: String?, ad: Ad?): Section =
            addFollowed(section, position, notify, from, adMetric, ad)

    fun addSectionWithOptions(section: Section, syncToServer: Boolean, notify: Boolean, from: String?, adMetric: String?, ad: Ad?, feedId: String?): Section =
            addFollowed(section, -1, notify, from, adMetric, ad)

    /** Follows [section]; [notify] posts the change events (several follows in a row notify only with the last). */
    fun followSection(section: Section, syncToServer: Boolean, notify: Boolean, from: String?, adMetric: String?, ad: Ad?): Section =
            addFollowed(section, -1, notify, from, adMetric, ad)

    fun followSection(section: Section, syncToServer: Boolean, from: String?, adMetric: String?, ad: Ad?): Section =
            addFollowed(section, -1, true, from, adMetric, ad)

    private fun addFollowed(section: Section, position: Int, notify: Boolean, from: String?, adMetric: String?, ad: Ad?): Section {
        val existing = sections.firstOrNull { it.isSameSection(section) }
        if (existing != null) return existing
        val target = registerSection(section)
        if (position in 0..sections.size) sections.add(position, target) else sections.add(target)
        saveSections()
        adMetric?.let { AdTracker.trackMetric(it, ad, true, false) }
        if (from != null) {
            UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, target.remoteId)
                    .set(UsageEvent.CommonEventData.nav_from, from)
                    .submit()
        }
        if (notify) {
            eventBus.post(FollowingChanged(target, FollowingChanged.Type.FOLLOWED, null))
            eventBus.post(SectionsChangedEvent(this))
        }
        return target
    }

    /**
     * Follows [section], and for a person's profile also follows that person on their service.
     * [onFollowed] runs after the section was added.
     */
    fun follow(section: Section, notify: Boolean, syncToServer: Boolean, from: String?, adMetric: String?, ad: Ad?, feedId: String?,
               onFollowed: ((Section) -> Unit)? = null) {
        val followed = addFollowed(section, -1, notify, from, adMetric, ad)
        if (syncToServer && section.isProfile) {
            val serviceUserId = section.remoteId.substringAfterLast('/')
            FlipboardManager.instance.flapClient.client.follow(listOf(serviceUserId), section.service, null)
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, { logger.warn("follow failed: %s", it) })
        }
        onFollowed?.invoke(followed)
    }

    fun unfollow(section: Section, syncToServer: Boolean, from: String?, adMetric: String?, ad: Ad?) {
        removeSection(section)
        adMetric?.let { AdTracker.trackMetric(it, ad, true, false) }
        if (syncToServer && section.isProfile) {
            val serviceUserId = section.remoteId.substringAfterLast('/')
            FlipboardManager.instance.flapClient.client.unfollow(listOf(serviceUserId), section.service, null)
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, { logger.warn("unfollow failed: %s", it) })
        }
        if (from != null) {
            UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.nav_from, from)
                    .submit()
        }
    }

    /** Stops following [section]. */
    fun removeSection(section: Section) {
        if (unfollowLocally(section)) {
            saveSections()
            eventBus.post(FollowingChanged(section, FollowingChanged.Type.UNFOLLOWED, null))
            eventBus.post(SectionRemovedEvent(this, section))
            eventBus.post(SectionsChangedEvent(this))
        }
    }

    private fun unfollowLocally(section: Section): Boolean {
        if (section === coverStories) return false
        val match = sections.firstOrNull { it.isSameSection(section) } ?: return false
        return sections.remove(match)
    }

    fun isFollowing(section: Section?): Boolean = section != null && sections.any { it.isSameSection(section) }

    fun isFavorite(section: Section): Boolean = flipboard.io.FavoritesRepository.containsSection(section)

    /** Forgets every followed section except cover stories. */
    fun clearSections() {
        sections.clear()
        sections.add(coverStories)
        saveSections()
    }

    /** Called after sections were edited elsewhere (for example a magazine flipped into). */
    fun setSectionsChanged(changed: Boolean) {
        if (changed) {
            saveSections()
            eventBus.post(SectionsChangedEvent(this))
        }
    }

    /** Stores the descriptor of a followed [section] again. */
    fun saveSection(section: Section) {
        if (sections.contains(section)) saveSections()
    }

    fun isSectionHidden(section: Section): Boolean =
            userState.state.data.mutedSourceDomains.contains(section.remoteId)

    /** The boards recommended to the user; the board creator reloads them on [RecommendedBoardsChanged]. */
    fun fetchRecommendedBoards(): Observable<RecommendedBoards> =
            FlipboardManager.instance.flapClient.client.recommendedBoards

    // Magazines

    fun setMagazines(list: List<Magazine>?) {
        if (list == null) return
        magazines = list
        saveMagazines()
        eventBus.post(MagazinesChangedEvent(this))
    }

    fun addMagazine(magazine: Magazine) {
        magazines = listOf(magazine) + magazines.filterNot { it.remoteid == magazine.remoteid }
        saveMagazines()
        eventBus.post(MagazineAddedEvent(this, magazine.remoteid))
    }

    /** The user's magazine whose section id, or magazine target, is [remoteId]. */
    fun findMagazine(remoteId: String?): Magazine? = if (remoteId == null) null else allMagazines.firstOrNull { it.remoteid == remoteId || it.magazineTarget == remoteId }

    fun getMagazine(remoteId: String?): Magazine? = findMagazine(remoteId)

    /** The magazine whose contributor key ("auth/" plus its section id) is [key]. */
    fun findMagazineByKey(key: String): Magazine? =
            allMagazines.firstOrNull { key == it.remoteid || key == "auth/${it.remoteid}" || key == it.magazineTarget }

    fun canContribute(section: Section): Boolean = !isReadOnly() && contributorMagazines.any { section.hasRemoteId(it.remoteid) }

    /** Fetches the user's own and contributed magazines. */
    fun refreshMagazines() {
        if (isLoggedOut) return
        val client = FlipboardManager.instance.flapClient.client
        client.getUserMagazines(uid)
                .subscribeOn(Schedulers.io())
                .subscribe({ result -> setMagazines(result.magazines) }, { logger.warn("magazines failed: %s", it) })
        refreshContributorMagazines()
    }

    private fun refreshContributorMagazines() {
        if (isLoggedOut) return
        FlipboardManager.instance.flapClient.client.getContributorMagazines(uid)
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    contributorMagazines = result.magazines ?: emptyList()
                    saveMagazines()
                    eventBus.post(MagazinesChangedEvent(this))
                }, { logger.warn("contributor magazines failed: %s", it) })
    }

    // User state: muted authors and sources, kept on the server

    fun getUserState(): UserState = userState

    val mutedAuthors: UserState
        get() = userState

    fun isItemMuted(item: FeedItem): Boolean {
        val data = userState.state.data
        val domain = item.sourceDomain
        if (domain != null && data.mutedSourceDomains.contains(domain)) return true
        // A muted author is named by user id or by profile section id.
        val authorIds = setOfNotNull(item.authorSectionLink?.remoteid, item.authorSectionLink?.userID, item.userid)
        return data.mutedAuthors.any { it.authorID in authorIds && (it.serviceName == null || it.serviceName == (item.service ?: "flipboard")) }
    }

    /** True when [item] must not be shown: muted, or (with [includeChildren]) all its children are. */
    fun isItemHidden(item: FeedItem, includeChildren: Boolean): Boolean {
        if (isItemMuted(item)) return true
        val children = item.items
        return includeChildren && !children.isNullOrEmpty() && children.all { isItemMuted(it) }
    }

    fun isHidden(item: FeedItem, includeChildren: Boolean): Boolean = isItemHidden(item, includeChildren)

    fun muteAuthors(authors: List<UserState.MutedAuthor>) {
        changeState { data -> authors.filterNot { data.mutedAuthors.contains(it) }.forEach { data.mutedAuthors.add(it) } }
        itemMessageBus.post(SectionItemsHiddenMessage(MUTED_MESSAGE))
    }

    fun unmuteAuthors(authors: List<UserState.MutedAuthor>) = changeState { data -> data.mutedAuthors.removeAll(authors) }

    fun unmuteSourceDomains(domains: List<String>) {
        changeState { data -> data.mutedSourceDomains.removeAll(domains) }
        // Feeds show the domain's items again; the event names the domain through an item of it.
        domains.forEach { domain -> sourceEventBus.post(SourceEvent(SourceEventType.UNMUTED_SOURCE, FeedItem().also { it.sourceDomain = domain })) }
    }

    /** Changes the user state here, then sends it to the server, which answers with the new revision. */
    private fun changeState(change: (UserState.Data) -> Unit) {
        synchronized(stateLock) { change(userState.state.data) }
        saveUserState()
        eventBus.post(UserStateUpdated(this))
        if (isLoggedIn) putState()
    }

    /**
     * One put at a time: a change made while one is out goes in the next put, sent over the revision the server
     * answered, so it is not refused as written over an unseen state.
     */
    private fun putState() {
        val state = synchronized(stateLock) {
            if (statePutInFlight) {
                stateChangedDuringPut = true
                return
            }
            statePutInFlight = true
            stateChangedDuringPut = false
            userState
        }
        FlipboardManager.instance.flapClient.updateUserState(state).subscribe({ answer ->
            val again = synchronized(stateLock) {
                statePutInFlight = false
                if (stateChangedDuringPut && answer.success) {
                    userState.revision = answer.revision
                    userState.state.revision = answer.state.revision
                    true
                } else {
                    userState = answer
                    false
                }
            }
            if (again) {
                putState()
            } else {
                saveUserState()
                eventBus.post(UserStateUpdated(this))
            }
        }, {
            val again = synchronized(stateLock) {
                statePutInFlight = false
                stateChangedDuringPut
            }
            logger.warn("putState failed: %s", it)
            if (again) putState()
        })
    }

    /** Fetches the user state when the server has a newer revision. */
    fun refreshState() {
        if (uid == GUEST_UID) return
        FlipboardManager.instance.flapClient.client.getUserState(userState.revision)
                .subscribeOn(Schedulers.io())
                .subscribe({ applyServerState(it) }, { logger.warn("getState failed: %s", it) })
    }

    private fun applyServerState(state: UserState) {
        synchronized(stateLock) {
            // An answer that is not newer than what is held, or that comes while a change is being sent, would
            // take back a change made since the fetch went out.
            val known = userState.revision
            if (statePutInFlight || (known != null && (state.revision ?: 0) <= known)) return
            userState = state
        }
        saveUserState()
        eventBus.post(UserStateUpdated(this))
    }

    // Notification settings, per user

    fun notificationSettings(): MutableMap<String, Boolean>? {
        val json = PreferenceStore.secondary().getString(PREF_NOTIFICATION_SETTINGS, null) ?: return null
        val map: Map<String, Boolean>? = JsonUtils.fromJson(json, object : com.google.gson.reflect.TypeToken<Map<String, Boolean>>() {}.type)
        return map?.toMutableMap()
    }

    fun getPushNotificationSettings(): MutableMap<String, Boolean>? = notificationSettings()

    fun setNotificationSettings(settings: Map<String, Boolean>) {
        PreferenceStore.secondary().edit().putString(PREF_NOTIFICATION_SETTINGS, JsonUtils.toJson(settings)).apply()
        eventBus.post(NotificationsChangedEvent(this))
    }

    fun savePushNotificationSettings(settings: Map<String, Boolean>?) {
        if (settings != null) setNotificationSettings(settings)
    }

    // Counters

    @Volatile
    var unreadNotificationsCount: Int = 0
        private set

    val unreadNotificationCount: Int
        get() = unreadNotificationsCount

    val notificationCount: Int
        get() = unreadNotificationsCount

    /** How many times the count was set; it is set on the main thread. */
    @Volatile
    private var unreadCountSets = 0

    fun setUnreadCount(count: Int) {
        unreadCountSets++
        unreadNotificationsCount = count
        eventBus.post(UnreadNotificationsUpdated(this, count))
    }

    /**
     * Asks the server how many notifications are unread. A count set since the request went out
     * (the list seen here, before the server has its mark-read) is newer, so the answer is dropped.
     */
    fun refreshUnreadCount() {
        if (isLoggedOut) return
        val sets = unreadCountSets
        FlipboardManager.instance.flapClient.client.getUnreadCount(FLIPBOARD)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (unreadCountSets == sets) setUnreadCount(it.unreadCount) }, { logger.warn("unread count failed: %s", it) })
    }

    fun setLikeState(liked: Boolean) {
        val prefs = PreferenceStore.main()
        val count = prefs.getInt(PREF_LOCAL_LIKE_COUNT, 0) + if (liked) 1 else -1
        prefs.edit().putInt(PREF_LOCAL_LIKE_COUNT, maxOf(0, count)).apply()
        eventBus.post(LocalCountsChangedEvent(this))
    }

    /** Remembers the answer to the rate-the-app prompt ("yes" or "no"). */
    fun setRateState(state: String) {
        PreferenceStore.secondary().edit().putString(PREF_RATE_STATE, state).apply()
    }

    // Sync with the server

    fun addObserver(observer: Observer<AppSettings, Message, Any?>) {
        observers.add(observer)
    }

    private fun notifyObservers(message: Message) {
        observers.forEach { it.onEvent(this, message, null) }
    }

    /** Fetches the user info (accounts and magazines) and the user state, then tells the observers. */
    fun sync(): Observable<UserInfo> {
        if (uid == GUEST_UID) {
            notifyObservers(Message.SYNC_SUCCEEDED)
            return Observable.empty()
        }
        notifyObservers(Message.SYNC_STARTED)
        return FlipboardManager.instance.flapClient.client.userInfo(userState.revision ?: 0)
                .subscribeOn(Schedulers.io())
                .doOnNext { info ->
                    if (!info.success) throw IllegalStateException(info.errormessage ?: "userInfo failed")
                    setServices(info.myServices)
                    setMagazines(info.magazines)
                }
                .doOnComplete {
                    refreshState()
                    refreshUnreadCount()
                    notifyObservers(Message.SYNC_SUCCEEDED)
                }
                .doOnError { notifyObservers(Message.SYNC_FAILED) }
    }

    /** Syncs the user, and the magazines they contribute to, which the user info leaves out. */
    fun refreshUser() {
        sync().subscribe({}, { logger.warn("user sync failed: %s", it) })
        refreshContributorMagazines()
    }

    fun refreshUserInfo(onDone: (() -> Unit)?) {
        sync().doFinally { onDone?.invoke() }.subscribe({}, { logger.warn("user sync failed: %s", it) })
    }

    /** Forgets the cached user data, so the next sync gets everything again. */
    fun clearCache() {
        userState = UserState()
        saveUserState()
    }

    fun onForeground() {
        refreshUnreadCount()
    }

    fun onNetworkConnected() {
        refreshState()
    }

    /** The content edition changed: every followed section is fetched again. */
    fun onEditionChanged() {
        SectionFetcher.refreshSections(sections, false, false)
    }

    /** Whether this user's stored data must be deleted when another user takes over (a signed-in user's). */
    fun needsCleanup(): Boolean = uid != GUEST_UID

    /** Stops the user's work when another user takes over. */
    fun release() {
        released = true
        observers.clear()
        subscriptions.clear()
    }

    // Storage

    private fun runInTransaction(table: String, work: (android.database.sqlite.SQLiteDatabase) -> Unit) {
        if (released) return
        FlipboardManager.instance.runInTransaction(table, true, object : DatabaseHandler() {
            override fun run() = work(db)
        })
    }

    private fun load() {
        runInTransaction("sections") { db ->
            db.query("accounts", arrayOf("descriptor"), "uid = ?", arrayOf(uid), null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val service = JsonUtils.fromJson(String(cursor.getBlob(0)), UserService::class.java) ?: continue
                    val name = service.service ?: continue
                    accounts[name] = Account(this, service)
                }
            }
            db.query("sections", arrayOf("descriptor"), "uid = ?", arrayOf(uid), null, null, "position").use { cursor ->
                while (cursor.moveToNext()) {
                    val toc = JsonUtils.fromJson(String(cursor.getBlob(0)), TocSection::class.java) ?: continue
                    sections.add(registerSection(Section(toc)))
                }
            }
            db.query("magazines", arrayOf("contributor", "descriptor"), "uid = ?", arrayOf(uid), null, null, "id").use { cursor ->
                val own = ArrayList<Magazine>()
                val contributed = ArrayList<Magazine>()
                while (cursor.moveToNext()) {
                    val magazine = JsonUtils.fromJson(String(cursor.getBlob(1)), Magazine::class.java) ?: continue
                    if (cursor.getInt(0) != 0) contributed.add(magazine) else own.add(magazine)
                }
                magazines = own
                contributorMagazines = contributed
            }
            db.query("userstate", arrayOf("descriptor"), "uid = ?", arrayOf(uid), null, null, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    JsonUtils.fromJson(String(cursor.getBlob(0)), UserState::class.java)?.let { userState = it }
                }
            }
        }
        if (sections.none { it === coverStories }) {
            sections.add(0, coverStories)
        }
        loaded = true
    }

    private fun saveSections() {
        val snapshot = sections.toList()
        runInTransaction("sections") { db ->
            db.delete("sections", "uid = ?", arrayOf(uid))
            snapshot.forEachIndexed { index, section ->
                db.insert("sections", null, ContentValues().apply {
                    put("uid", uid)
                    put("sectionId", section.sectionId)
                    put("position", index)
                    put("descriptor", JsonUtils.toJson(section.tocSection).toByteArray())
                })
            }
        }
    }

    private fun saveAccount(account: Account) {
        runInTransaction("accounts") { db ->
            db.delete("accounts", "uid = ? AND service = ?", arrayOf(uid, account.service))
            insertAccount(db, account)
        }
    }

    private fun insertAccount(db: android.database.sqlite.SQLiteDatabase, account: Account) {
        db.insert("accounts", null, ContentValues().apply {
            put("uid", uid)
            put("service", account.service)
            put("descriptor", JsonUtils.toJson(account.getUserService()).toByteArray())
        })
    }

    private fun saveMagazines() {
        val own = magazines
        val contributed = contributorMagazines
        runInTransaction("magazines") { db ->
            db.delete("magazines", "uid = ?", arrayOf(uid))
            own.forEach { insertMagazine(db, it, false) }
            contributed.forEach { insertMagazine(db, it, true) }
        }
    }

    private fun insertMagazine(db: android.database.sqlite.SQLiteDatabase, magazine: Magazine, contributor: Boolean) {
        db.insert("magazines", null, ContentValues().apply {
            put("uid", uid)
            put("contributor", if (contributor) 1 else 0)
            put("descriptor", JsonUtils.toJson(magazine).toByteArray())
        })
    }

    private fun saveUserState() {
        val state = userState
        runInTransaction("userstate") { db ->
            db.delete("userstate", "uid = ?", arrayOf(uid))
            db.insert("userstate", null, ContentValues().apply {
                put("uid", uid)
                put("descriptor", JsonUtils.toJson(state).toByteArray())
            })
        }
    }

    enum class Message {
        SYNC_STARTED,
        SYNC_SUCCEEDED,
        SYNC_FAILED
    }

    /** Base of the events posted on [eventBus]. */
    abstract class Event : FlipboardEvent

    /** An event about one section. */
    abstract class SectionEvent(val section: Section) : Event()

    /** A change of a feed item shown in this user's feeds, posted on [itemEvents]. */
    sealed class ItemEvent(val item: FeedItem)

    class ItemChanged(item: FeedItem, val update: FeedItem) : ItemEvent(item)

    class ItemRemoved(item: FeedItem) : ItemEvent(item)

    /** Items replaced by a message in the feed, posted on [itemMessageBus]. */
    sealed class ItemMessage(@StringRes val messageRes: Int)

    class ItemHiddenMessage(val item: FeedItem, @StringRes messageRes: Int) : ItemMessage(messageRes)

    class SectionItemsHiddenMessage(@StringRes messageRes: Int) : ItemMessage(messageRes)

    enum class SourceEventType { MUTED_SOURCE, UNMUTED_SOURCE }

    /** A source was muted or unmuted; [item] is an item of that source. */
    class SourceEvent(val type: SourceEventType, val item: FeedItem)

    companion object {
        const val GUEST_UID = "0"
        const val FLIPBOARD = "flipboard"

        private const val PREF_EXPIRATION = "user_data_expiration"
        private const val PREF_NOTIFICATION_SETTINGS = "push_notification_settings"
        private const val PREF_RATE_STATE = "rate_state"
        private const val PREF_PREFER_FOLLOW_BUTTON = "pref_key_prefer_follow_button"
        private const val PREF_HIDE_COVER = "pref_key_hide_section_cover"
        private const val PREF_LOCAL_LIKE_COUNT = "local_like_count"

        @StringRes
        private val MUTED_MESSAGE: Int = R.string.muted_items_message

        /** Events of every user: following, sections, accounts, magazines, notifications. */
        @JvmField
        val eventBus = EventSubject<Event>()

        @JvmField
        val events = eventBus

        @JvmField
        val sectionEventBus = eventBus

        /** The events as FlipboardEvents, for Java callers. */
        @JvmStatic
        fun getChanges(): Observable<FlipboardEvent> = eventBus.events().map { it as FlipboardEvent }
    }
}
