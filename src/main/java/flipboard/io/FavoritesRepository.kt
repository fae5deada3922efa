/*
 * Keeps the user's favorite sections in three places: the "favorites" and "version" entries of
 * UserDataCache, the in-memory set favoriteSections, and the updates subject that broadcasts
 * loads. fetchFavorites reads the cache on the IO scheduler and goes to the server only when the
 * cached entry is missing, unreadable or older than the stored version. It then builds Section
 * objects on the main thread, and building them also fills favoriteSections. Add, move and remove
 * calls hit the server, then delete the cached "favorites" entry and refetch, so callers receive
 * the fresh list. Opt-out calls and fetchFavoritesIfSignedIn write the server response into the
 * cache first and then republish it from there.
 */
package flipboard.io

import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.HomeCarouselLimitException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import com.google.gson.reflect.TypeToken
import events.EditionChangedEvent
import reactive.ResultWrapper
import reactive.UpdateSubject
import util.DateUtils

/**
 * Data access for the user's favorites
 */
object FavoritesRepository {

    /**
     * Receives Loaded events from fetchFavorites (server results only) and from emitUpdate; the
     * init block below is a subscriber.
     */
    val updates = UpdateSubject<FavoritesUpdate>()

    /**
     * Runs on first access to the object. Every Loaded update containing a topic favorite without
     * a root topic triggers a full user-state refresh.
     */
    init {
        updates.observable()
                .filter { needsTopicRefresh(it) }
                .doOnNext { refreshFromServer(it) }
                .subscribe()
    }


    /**
     * Returns every entry of the user data cache, not only favorites.
     */
    fun cachedData() = UserDataCache.get().all()

    /**
     * Loads the favorites from the cache, falling back to the server when the cache is missing or outdated.
     *
     * When the user is signed out, the observable returned emits empty lists.
     *
     * Data fetched from the server is also published on [updates] as [FavoritesUpdate.Loaded].
     */
    fun fetchFavorites(): Observable<FavoritesAndOptOuts> {
        // Signed out: no cache read, no network call and no update published.
        if (!FlipboardManager.instance.user.isSignedIn) {
            return Observable.just(FavoritesAndOptOuts(emptyList(), emptyList()))
        }

        // Local to this call but captured by the closures below, so it is shared by every
        // subscription to the returned Observable; it is read after observeOnMain.
        var isFromServer = false
        return subscribeOnIo(Observable.fromCallable { readCachedFavorites() })
                .flatMap { cached ->
                    val cachedPayload = cached.value

                    // The cache wins only when its version is at least the stored one: cached 12
                    // with stored 12 is used, cached 12 with stored 13 is refetched. A failed read
                    // gives a null value and so always reaches the server.
                    if (cachedPayload?.value != null && cachedPayload.version >= getFavoritesVersion()) {
                        Observable.just(cachedPayload)
                    } else {
                        // On a network error, onErrorReturn falls back to the cached payload, or
                        // to empty lists at the current version, and isFromServer stays false so
                        // nothing is published.
                        FlipboardManager.instance.flapClient.client.getFavorites(getFavoritesVersion(), DateUtils.getLocalTimeInSeconds())
                                .map { it.toFavoritesWithVersion() }
                                .doOnNext { toCache->
                                    if (toCache.value != null) {
                                        // Only non-null results are cached. isFromServer is still
                                        // set, so a response without results publishes Loaded with
                                        // empty lists.
                                        UserDataCache.get()["favorites"] = toCache
                                        saveVersion(toCache.version)
                                    }
                                    isFromServer = true
                                }
                                .onErrorReturn { error -> cachedPayload.orEmpty() }
                    }
                }
                .observeOnMain()
                .map { it.toFavoritesUpdate() }
                .doOnNext { favorites ->
                    if (isFromServer) {
                        // Cache hits are not published here; storeFavoritesResponse publishes its
                        // own through emitUpdate.
                        updates.onNext(FavoritesUpdate.Loaded(favorites))
                    }
                }
    }

    /**
     * optOut may be null, leaving the opt-out list null in the cached entry.
     */
    private fun FavoritesResponse.toFavoritesWithVersion(): FavoritesWithVersion {
        return FavoritesWithVersion(results, optOut?.feedSections, version)
    }

    /**
     * Wrap a potentially null FavoritesWithVersion to avoid null errors
     */
    private fun FavoritesWithVersion?.orEmpty() = this ?: FavoritesWithVersion(emptyList(), emptyList(), getFavoritesVersion())

    /**
     * Both lists pass through toSection, so opt-out entries are added to favoriteSections as well;
     * only userFavorites are marked loaded.
     */
    private fun FavoritesWithVersion?.toFavoritesUpdate(): FavoritesAndOptOuts {
        return FavoritesAndOptOuts(
                this?.value?.map { it.toSection() } ?: emptyList(),
                this?.optOut?.map { it.toSection() } ?: emptyList()
        ).also {
            it.userFavorites.forEach {
                it.isLoaded = true
            }
        }
    }

    /**
     * Any exception, including a missing, corrupt or wrongly typed entry, is logged and turned
     * into an empty wrapper. The wrapper exists because RxJava 2 cannot emit null from
     * fromCallable.
     */
    private fun readCachedFavorites(): ResultWrapper<FavoritesWithVersion?> {
        // The anonymous TypeToken subclass keeps the generic type at runtime so Gson can
        // deserialize it.
        val type = object : TypeToken<FavoritesWithVersion>() {}.type
        return try {
            val value = UserDataCache.get().getTyped("favorites", type) as FavoritesWithVersion?
            // Iterates the cached sections so that entries of the wrong type fail inside the try
            value?.value?.forEach { }
            ResultWrapper(value)
        } catch (ex: Exception) {
            ex.printStackTrace()
            ResultWrapper(null)
        }
    }

    /**
     * Returns 0 when no version is stored, for example after clearFavorites.
     */
    fun getFavoritesVersion(): Int {
        return UserDataCache.get()["version", Int::class.java] ?: 0
    }

    /**
     * The check runs on the IO thread; a throw there turns into onError, so the refetch only
     * happens for successful responses.
     */
    private fun handleAddFavorites(source: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> {
        return subscribeOnIo(source)
                .doOnNext { response -> checkAddResponse(response) }
                .flatMap { response -> refreshAfterAdd(response) }
    }

    /**
     * A failed add still caches any favorites the server returned, then throws
     * HomeCarouselLimitException when maxReached, otherwise IllegalStateException.
     */
    private fun checkAddResponse(response: AddFavoritesResponse) {
        if (!response.success) {
            /* Still cache favorites if we got them even though we couldn't add the favorite(s) */
            val result = response.favorites
            if (result != null) {
                val toCache = result.toFavoritesWithVersion()
                UserDataCache.get()["favorites"] = toCache
                saveVersion(result.version)
            }

            if (response.maxReached) {
                throw HomeCarouselLimitException("Add favorites failed. Home Carousel limit reached!")
            } else {
                throw IllegalStateException("Add favorites failed.")
            }
        }
    }

    /**
     * Deleting the cached entry makes fetchFavorites go to the server, which publishes Loaded.
     */
    private fun refreshAfterAdd(response: AddFavoritesResponse): Observable<FavoritesAndOptOuts> {
        return clearCacheAndFetch()
    }

    /**
     * A side effect only; the response passes through unchanged to the caller.
     */
    private fun cacheResponse(source: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
        return source
                .doOnNext { storeFavoritesResponse(it) }
    }

    /**
     * After saving, the cached version equals the stored one (for example 20 and 20), so
     * fetchFavorites hits the cache and does not publish. emitUpdate therefore publishes
     * explicitly.
     */
    private fun storeFavoritesResponse(response: FavoritesResponse) {
        if (response.results != null) {
            UserDataCache.get()["favorites"] = response.toFavoritesWithVersion()
            saveVersion(response.version)
            fetchFavorites()
                    .doOnNext { emitUpdate(it) }
                    .subscribe(EditionChangedEvent())
        }
    }

    private fun emitUpdate(favorites: FavoritesAndOptOuts) {
        updates.onNext(FavoritesUpdate.Loaded(favorites))
    }

    /**
     * ad_id is only set when positive; every other field is always set.
     */
    private fun trackSectionEvent(section: Section, action: UsageEvent.EventAction, navFrom: String) {
        val event = UsageEvent.create(action, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.type, section.type)
        if (section.adId > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, section.adId)
        }
        event.set(UsageEvent.CommonEventData.ad_type, section.adType)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
        event.submit()
    }

    /**
     * Any response, successful or not, leads to clearing the cache and refetching.
     */
    fun moveFavorite2(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        val request = FlipboardManager.instance.flapClient.client.moveFavorite(getFavoritesVersion(), fromIndex, toIndex)
        return subscribeOnIo(request)
                .flatMap { result ->
                    refreshAfterMove(result)
                }
    }

    private fun refreshAfterMove(result: FlapObjectResult<*>): Observable<FavoritesAndOptOuts> {
        return clearCacheAndFetch()
    }

    private fun removeSectionsOnSuccess(sectionsToRemove: List<Section>, result: FlapObjectResult<*>) {
        if (result.success) {
            synchronized(this) {
                favoriteSections = favoriteSections.minus(sectionsToRemove)
            }
        }
    }

    private fun refreshAfterRemove(result: FlapObjectResult<*>): Observable<FavoritesAndOptOuts> {
        return clearCacheAndFetch()
    }

    fun saveVersion(version: Int) {
        UserDataCache.get()["version"] = version
    }

    /**
     * Lookup id is todayFeed when non-empty, else remoteid. With todayFeed A and remoteid B, the
     * section is found or built under A, then its remoteId is overwritten with B.
     */
    private fun FeedSection.toSection(): Section {
        val feedSectionId = if (todayFeed.isNullOrEmpty()) {
            remoteid
        } else {
            todayFeed.orEmpty()
        }

        // Lookup order: the user's own sections, then sections already in memory, and only then a
        // new TocSection built from the feed fields.
        val fromUser = FlipboardManager.instance.user.findSection(feedSectionId)
        val section = fromUser ?: favoriteSections.firstOrNull { it.remoteId == feedSectionId } ?: run {
            // Not a known section yet: build one from the feed data
            val s = TocSection(feedSectionId, feedType)
            s._private = _private
            s.service = service
            s.title = title
            s.description = description
            s.image = image
            s.boardId = boardId
            s.subsections = subsections ?: emptyList()
            s.isTodayFeed = !todayFeed.isNullOrEmpty()
            Section(s)
        }

        // Applied to found sections too, so server values overwrite their remoteId and masthead
        // metadata.
        section.remoteId = remoteid
        val meta = section.meta
        meta.mastheadLogoLight = mastheadLogoLight
        meta.mastheadLogoDark = mastheadLogoDark
        meta.dynamicFeed = dynamicFeed
        meta.setMastHeadAvatarLight(mastheadAvatarImageLight)

        synchronized(this@FavoritesRepository) {
            favoriteSections = favoriteSections.plus(section)
        }

        return section
    }

    /**
     * Only Loaded updates are checked; a topic favorite lacking meta.rootTopic cannot be matched
     * by findByRootTopic.
     */
    private fun needsTopicRefresh(update: FavoritesUpdate): Boolean {
        if (update is FavoritesUpdate.Loaded) {
            return update.favoritesAndOptOuts.userFavorites.any { it.isTopic && it.meta.rootTopic == null }
        }

        return false
    }

    /**
     * The update argument is not used; the whole user state is reloaded.
     */
    private fun refreshFromServer(update: FavoritesUpdate) {
        subscribeOnIo(FlipboardManager.instance.flapClient.refreshUserState())
                .subscribe(EditionChangedEvent())
    }

    fun addFavorite2(sectionToAdd: Section, from: String): Observable<FavoritesAndOptOuts> {
        // Tracking happens when this method is called, even if the returned Observable is never
        // subscribed or the request fails.
        trackSectionEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)

        val request = FlipboardManager.instance.flapClient.client.addFavorite(getFavoritesVersion(), sectionToAdd.remoteId, sectionToAdd.title, sectionToAdd.image)
        return handleAddFavorites(request)
    }

    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<FavoritesAndOptOuts> {
        sectionsToAdd.forEach { trackSectionEvent(it, UsageEvent.EventAction.favorite, from) }
        // Sends only remote ids, unlike addFavorite2, which also sends title and image.
        val request = FlipboardManager.instance.flapClient.client.addFavorites(getFavoritesVersion(), sectionsToAdd.map { it.remoteId })
        return handleAddFavorites(request)
    }

    /**
     * Fetches the favorites from the server when signed in. Overwrites local cache.
     */
    fun fetchFavoritesIfSignedIn() {
        if (!FlipboardManager.instance.user.isSignedIn) {
            return
        }
        // Uses the stored version; cacheResponse stores and republishes non-null results.
        val request = FlipboardManager.instance.flapClient.client.getFavorites(getFavoritesVersion(), DateUtils.getLocalTimeInSeconds())
        cacheResponse(subscribeOnIo(request))
                .subscribe(EditionChangedEvent())
    }


    /**
     * Clears the cached user data and the in-memory favorites.
     */
    fun clearFavorites() {
        // Clears every cache entry, including "version", so getFavoritesVersion returns 0
        // afterwards.
        UserDataCache.get().clear()
        favoriteSections = emptySet()
    }

    private fun clearCacheAndFetch(): Observable<FavoritesAndOptOuts> {
        UserDataCache.get().remove("favorites")
        return fetchFavorites()
    }

    /**
     * Both lookups read only the in-memory set, which is empty until favorites have been loaded.
     */
    fun findFavorite(sectionId: String) = favoriteSections.firstOrNull{it.matchesRemoteId(sectionId)}

    fun filterByService(service: String) = favoriteSections.filter { it.service == service }

    /**
     * Clears the cached favorites and fetches them again.
     */
    fun refresh() {
        clearCacheAndFetch().subscribe(EditionChangedEvent())
    }

    /**
     * Counts the favorites that are not dynamic feeds.
     */
    fun countDynamicFeeds(): Int {
        return favoriteSections.count { !it.meta.dynamicFeed }
    }

    fun containsSection(section: Section): Boolean {
        // Matches by isSameSection, whereas containsRemoteId compares remoteId directly.
        return favoriteSections.any { it.isSameSection(section) }
    }

    fun containsRemoteId(remoteId: String): Boolean {
        return favoriteSections.any { it.remoteId == remoteId }
    }

    fun optOutCarouselFavorite2(section: Section): Observable<FavoritesResponse> {
        // Opt-outs are keyed by favoriteKey, not remoteId; the response is cached and republished.
        val request = FlipboardManager.instance.flapClient.client.optOutCarouselFavorite(listOf(section.favoriteKey))
        return cacheResponse(subscribeOnIo(request))
    }

    fun removeFavorite(sectionToRemove: Section, navFrom: String): Observable<FavoritesAndOptOuts> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    /**
     * Each section is tracked as unfavorite before the request is made.
     */
    fun removeFavorites(sectionsToRemove: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> {
        sectionsToRemove.forEach {
            trackSectionEvent(it, UsageEvent.EventAction.unfavorite, navFrom)
        }

        val request = FlipboardManager.instance.flapClient.client.removeFavorites(getFavoritesVersion(), sectionsToRemove.map { it.favoriteKey })

        // The in-memory set is trimmed only on success, but the refetch runs either way.
        return subscribeOnIo(request)
                .doOnNext { result ->
                    removeSectionsOnSuccess(sectionsToRemove, result)
                }
                .flatMap { result ->
                    refreshAfterRemove(result)
                }
    }

    fun removeOptOut(section: Section): Observable<FavoritesResponse> {
        val request = FlipboardManager.instance.flapClient.client.removeOptOutCarouselFavorite(listOf(section.favoriteKey))
        return cacheResponse(subscribeOnIo(request))
    }

    /**
     * Plain feeds are matched on their remoteId and topics on meta.rootTopic. Topics without a
     * root topic and all other section kinds never match.
     */
    fun findByRootTopic(rootTopicId: String): List<Section> {
        return favoriteSections.filter {
            when {
                it.isPlainFeed -> Section.topicMatcher.matches(rootTopicId, it.remoteId)
                it.isTopic -> when (val rootTopic = it.meta.rootTopic) {
                    null -> false
                    else -> Section.topicMatcher.matches(rootTopicId, rootTopic)
                }
                else -> false
            }
        }
    }

    /**
     * Loaded is the only subclass, so needsTopicRefresh handles every other case with false.
     */
    sealed class FavoritesUpdate {
        class Loaded(val favoritesAndOptOuts: FavoritesAndOptOuts) : FavoritesUpdate()
    }

    /**
     * In memory stash of all the favourite sections
     */
    @Volatile
    private var favoriteSections = emptySet<Section>()
}
