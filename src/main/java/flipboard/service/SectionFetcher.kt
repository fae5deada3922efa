package flipboard.service

import android.app.Activity
import com.google.gson.JsonObject
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.util.Logger
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * Fetches section feeds from the server (`v1/users/updateFeed`) and fills the sections with them,
 * posting the progress on each section's [Section.itemEventBus].
 *
 * The reply is a stream of JSON objects. An object with `"type": "metadata"` describes a section
 * ([Section.Meta] fields, plus `pageKey` for the next page and `neverLoadMore`); one with
 * `"type": "sidebar"` carries the section's sidebar `groups`; every other object is a [FeedItem].
 * Objects name their section with `sectionID`; without it they belong to the first section asked
 * for.
 *
 * Every fetch method returns true when it started a fetch, false when nothing was fetched (the
 * section is static or fetching already, or the network may not be used).
 */
object SectionFetcher {

    private const val DEFAULT_LIMIT = 30
    private const val MORE_LIMIT = 30
    private val logger = Logger.create("fetch")

    /**
     * Fetches the first page of [sections]. [wasAutoRefresh] tells the server the user did not ask
     * for it; [ngl] asks for the vertical card layout; [limit] 0 lets the server choose. The
     * [extraSections] are sent as the cover sections the first section is built from (cover
     * stories made from the followed topics). [updateFeedSubject] gets the sections once they are
     * filled, and completes.
     */
    @JvmStatic
    @JvmOverloads
    fun updateFeeds(sections: Collection<Section>, wasAutoRefresh: Boolean, ngl: Boolean, limit: Int = 0,
                    extraSections: List<Section>? = null, updateFeedSubject: Subject<List<Section>>? = null,
                    activity: Activity? = null): Boolean {
        val toFetch = synchronized(this) {
            sections.filter { !it.isStatic() && !it.isFetching && !it.isPlaceholder() }.distinct().onEach { it.isFetching = true }
        }
        if (toFetch.isEmpty()) {
            return false
        }
        val manager = FlipboardManager.instance
        if (!manager.networkManager.canFetch) {
            toFetch.forEach { finishWithError(it, false, IllegalStateException("offline")) }
            return false
        }
        toFetch.forEach { section ->
            section.onFetchStarted()
            section.itemEventBus.post(Section.SectionItemEvent.LoadStarted(section, false, section.isLoaded))
        }
        val params = HashMap<String, Any>()
        toFetch.forEach { params.putAll(it.fetchParameters()) }
        manager.flapClient.client.refreshFeeds(
                toFetch.joinToString(",") { it.sectionId },
                wasAutoRefresh,
                if (limit > 0) limit else DEFAULT_LIMIT,
                extraSections?.joinToString(",") { it.remoteId },
                ngl,
                params,
                "".toRequestBody(FORM.toMediaType()))
                .subscribeOn(Schedulers.io())
                .subscribe({ body ->
                    fill(toFetch, body, false)
                    updateFeedSubject?.onNext(toFetch)
                    updateFeedSubject?.onComplete()
                }, { error ->
                    toFetch.forEach { finishWithError(it, false, error) }
                    if (activity == null || !activity.isFinishing) updateFeedSubject?.onError(error)
                })
        return true
    }

    @JvmStatic
    @JvmOverloads
    fun updateFeed(section: Section, wasAutoRefresh: Boolean, ngl: Boolean, limit: Int = 0): Boolean =
            updateFeeds(listOf(section), wasAutoRefresh, ngl, limit)

    @JvmStatic
    @JvmOverloads
    fun updateSection(section: Section, wasAutoRefresh: Boolean, ngl: Boolean, extraSections: List<Section>? = null): Boolean =
            updateFeeds(listOf(section), wasAutoRefresh, ngl, 0, extraSections)

    @JvmStatic
    @JvmOverloads
    fun update(section: Section, wasAutoRefresh: Boolean, ngl: Boolean, limit: Int = 0): Boolean =
            updateFeeds(listOf(section), wasAutoRefresh, ngl, limit)

    @JvmStatic
    @JvmOverloads
    fun fetch(section: Section, wasAutoRefresh: Boolean, ngl: Boolean = false): Boolean =
            updateFeeds(listOf(section), wasAutoRefresh, ngl)

    @JvmStatic
    fun fetchNew(section: Section, wasAutoRefresh: Boolean, ngl: Boolean): Boolean = updateFeeds(listOf(section), wasAutoRefresh, ngl)

    @JvmStatic
    fun refresh(section: Section, wasAutoRefresh: Boolean, ngl: Boolean): Boolean = updateFeeds(listOf(section), wasAutoRefresh, ngl)

    @JvmStatic
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, ngl: Boolean): Boolean =
            updateFeeds(listOf(section), wasAutoRefresh, ngl)

    @JvmStatic
    @JvmOverloads
    fun refreshSections(sections: Collection<Section>, wasAutoRefresh: Boolean, ngl: Boolean, limit: Int = 0): Boolean =
            updateFeeds(sections, wasAutoRefresh, ngl, limit)

    /** Fetches the page after the last one of [section]; false when there is none. */
    @JvmStatic
    fun fetchMore(section: Section, ngl: Boolean): Boolean {
        val pageKey = section.pageKey
        synchronized(this) {
            if (section.isStatic() || section.isFetching || section.neverLoadMore || pageKey == null) {
                return false
            }
            section.isFetching = true
        }
        if (!FlipboardManager.instance.networkManager.canFetch) {
            finishWithError(section, true, IllegalStateException("offline"))
            return false
        }
        section.itemEventBus.post(Section.SectionItemEvent.LoadStarted(section, true, section.isLoaded))
        FlipboardManager.instance.flapClient.client.loadMoreForFeed(section.sectionId, MORE_LIMIT, pageKey, ngl)
                .subscribeOn(Schedulers.io())
                .subscribe({ body -> fill(listOf(section), body, true) }, { error -> finishWithError(section, true, error) })
        return true
    }

    private fun finishWithError(section: Section, isLoadMore: Boolean, error: Throwable) {
        logger.warn("fetch of %s failed: %s", section.sectionId, error)
        section.isFetching = false
        section.itemEventBus.post(Section.SectionItemEvent.Error(section, isLoadMore, error))
        section.onFetchEnded()
    }

    private fun fill(sections: List<Section>, body: ResponseBody, isLoadMore: Boolean) {
        val entries = try {
            body.use { JsonUtils.fromJsonStreaming(it.bytes(), JsonObject::class.java).toList() }
        } catch (e: Exception) {
            sections.forEach { finishWithError(it, isLoadMore, e) }
            return
        }
        val byId = sections.associateBy { it.sectionId }
        val items = HashMap<Section, MutableList<FeedItem>>()
        val metaSeen = HashSet<Section>()
        for (entry in entries) {
            val id = entry.get("sectionID")?.takeIf { it.isJsonPrimitive }?.asString
            val section = (if (id != null) byId[id] ?: sections.firstOrNull { it.hasRemoteId(id) } else null) ?: sections.first()
            when (entry.get("type")?.takeIf { it.isJsonPrimitive }?.asString) {
                "metadata" -> {
                    JsonUtils.mapper.fromJson(entry, Section.Meta::class.java)?.let { section.applyMeta(it) }
                    section.pageKey = entry.get("pageKey")?.takeIf { it.isJsonPrimitive }?.asString
                    section.neverLoadMore = entry.get("neverLoadMore")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                    if (metaSeen.add(section)) {
                        section.itemEventBus.post(Section.SectionItemEvent.MetaLoaded(section, isLoadMore))
                    }
                }
                "sidebar" -> {
                    val groups = entry.getAsJsonArray("groups") ?: continue
                    section.sidebarGroups = groups.mapNotNull { JsonUtils.mapper.fromJson(it, SidebarGroup::class.java) }
                }
                else -> {
                    val item = JsonUtils.mapper.fromJson(entry, FeedItem::class.java) ?: continue
                    items.getOrPut(section) { ArrayList() }.add(item)
                }
            }
        }
        for (section in sections) {
            val newItems = items[section] ?: emptyList<FeedItem>()
            if (!isLoadMore && metaSeen.add(section)) {
                section.itemEventBus.post(Section.SectionItemEvent.MetaLoaded(section, false))
            }
            if (isLoadMore) {
                val known = section.items.map { it.id }.toHashSet()
                val fresh = newItems.filterNot { known.contains(it.id) }
                section.addItems(fresh)
                fresh.forEach { section.itemEventBus.post(Section.SectionItemEvent.ItemAdded(section, true, it)) }
                if (fresh.isEmpty()) section.neverLoadMore = true
            } else {
                section.setItems(newItems)
                newItems.forEach { section.itemEventBus.post(Section.SectionItemEvent.ItemAdded(section, false, it)) }
            }
            section.isLoaded = true
            section.lastUpdated = System.currentTimeMillis()
            section.isFetching = false
            section.itemEventBus.post(Section.SectionItemEvent.LoadFinished(section, isLoadMore))
            section.onFetchEnded()
        }
    }

    private const val FORM = "application/x-www-form-urlencoded;charset=UTF-8"
}

typealias SectionRefresher = SectionFetcher

typealias SectionUpdater = SectionFetcher

typealias VideoBasePackageItem = SectionFetcher

/** Fetches [section]'s first page; see [SectionFetcher]. */
fun fetchSection(section: Section, wasAutoRefresh: Boolean, ngl: Boolean, limit: Int = 0): Boolean =
        SectionFetcher.updateFeeds(listOf(section), wasAutoRefresh, ngl, limit)

/** Fetches [section]'s first page for its card list; see [SectionFetcher]. */
fun fetchSectionItems(section: Section, wasAutoRefresh: Boolean, ngl: Boolean): Boolean =
        SectionFetcher.updateFeeds(listOf(section), wasAutoRefresh, ngl)

/** Whether the item is content (an article, post, video, group...) rather than an ad or a section link. */
fun FeedItem.isContentItem(): Boolean = !isNativeAd() && !isNativeAdx() && !isMraidAd() && !isMraidAdx() && !isVideoAd() && !isSection
