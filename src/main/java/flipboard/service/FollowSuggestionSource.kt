package flipboard.service

import android.content.Context
import flipboard.json.JsonUtils
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.Logger
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * The user-level requests of the API that report back through callbacks: commentary of items,
 * read state, magazine creation, service logout and contributors; plus the resolution of URL
 * templates for the current user. FlipboardManager holds the one instance as `feedFetcher`.
 */
class FollowSuggestionSource(context: Context) {

    private val logger = Logger.create("flap")

    private val client: FlapNetwork
        get() = FlipboardManager.instance.flapClient.client

    /** The kinds of people-to-follow lists. */
    enum class SuggestionType {
        SUGGESTED_FOLLOWERS,
        SUGGESTED_FOLLOWERS_FROM_EMAIL
    }

    /**
     * Result of a request. Failures arrive in [onError], which by default passes them on to
     * [onFailure]; override whichever fits.
     */
    abstract class Callback<T> {
        abstract fun onSuccess(result: T)

        open fun onFailure(message: String?) {}

        open fun onError(message: String?) = onFailure(message)
    }

    interface ResultCallback<T> {
        fun onSuccess(result: T)

        fun onError(message: String?)
    }

    /** Told when commentary (likes, comments, contributors) of a batch of items arrived. */
    interface CommentaryObserver {
        fun onCommentaryFetched(items: List<FeedItem>)

        fun onCommentaryFailed(message: String?)
    }

    fun fetchCommentary(user: AppSettings, itemIds: List<String>, callback: FetchCommentaryCallback) {
        requestCommentary(itemIds, false, callback)
    }

    /** Commentary for the table of contents: across all of the user's sections ([contentId] unused by the server). */
    fun fetchTocCommentary(user: AppSettings, itemIds: List<String>, contentId: String?, callback: FetchCommentaryCallback) {
        requestCommentary(itemIds, true, callback)
    }

    private fun requestCommentary(itemIds: List<String>, global: Boolean, callback: FetchCommentaryCallback) {
        client.commentary(itemIds, global)
                .subscribeOn(Schedulers.io())
                .subscribe({ callback.onResult(it) }, { callback.onFailure(it.message) })
    }

    /** Tells the server that [items] of the section were read. */
    fun markRead(user: AppSettings, sectionId: String, remoteId: String, items: List<FeedItem>, callback: MarkReadCallback) {
        client.markRead(remoteId, items.mapNotNull { it.id.takeIf { id -> id.isNotEmpty() } }, false)
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    if (result.success) callback.onSuccess() else callback.onFailure(result.errormessage)
                }, { callback.onFailure(it.message) })
    }

    fun markUnread(user: AppSettings, sectionId: String, items: List<FeedItem>, observer: Flap.TypedResultObserver<Map<String, Any>>) {
        client.markRead(sectionId, items.map { it.id }, true)
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    if (result.success) observer.notifySuccess(emptyMap()) else observer.notifyFailure(result.errormessage ?: "failed")
                }, { observer.notifyFailure(it.toString()) })
    }

    /**
     * Creates a magazine and hands the server's reply as a map ("magazine" holds the new magazine).
     * The link to flip into it afterwards ([sourceUrl]) is the caller's business.
     */
    fun createMagazine(user: AppSettings, title: String?, description: String?, visibility: MagazineVisibility?, imageUrl: String?,
                       sourceUrl: String?, callback: @JvmSuppressWildcards ResultCallback<Map<String, Any>>) {
        client.createMagazine(title, description, visibility?.key)
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val map: Map<String, Any>? = JsonUtils.fromJson(JsonUtils.toJson(response),
                            object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type)
                    callback.onSuccess(map ?: emptyMap())
                }, { callback.onError(it.message) })
    }

    /** Disconnects the user's account of [service] on the server. */
    fun logoutService(user: AppSettings, service: String, observer: Flap.TypedResultObserver<Map<String, Any>>?) {
        client.logoutService(service)
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    if (result.success) observer?.notifySuccess(emptyMap()) else observer?.notifyFailure(result.errormessage ?: "failed")
                }, { error ->
                    logger.warn("logout of %s failed: %s", service, error)
                    observer?.notifyFailure(error.toString())
                })
    }

    /** Removes the contributor [contributorUserId] from the magazine [magazineTarget]. */
    fun removeContributor(magazineTarget: String, contributorUserId: String, callback: Callback<Map<String, Any?>>) {
        client.removeContributor(magazineTarget, contributorUserId)
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    if (result.success) callback.onSuccess(emptyMap()) else callback.onError(result.errormessage)
                }, { callback.onError(it.message) })
    }

    /**
     * Fills the placeholders of a server URL template for [user]: {uid}, {udid}, {locale},
     * {lang}, {ver} and {device}.
     */
    fun resolve(template: String, user: AppSettings): String {
        val manager = FlipboardManager.instance
        return template
                .replace("{uid}", user.uid)
                .replace("{udid}", manager.udid ?: "")
                .replace("{locale}", LocaleSettings.currentLocale())
                .replace("{lang}", Locale.getDefault().language)
                .replace("{ver}", manager.versionName)
                .replace("{device}", manager.deviceType)
    }
}

/** Callbacks of the older request API. */
object Flap {
    interface TypedResultObserver<T> {
        fun notifySuccess(result: T)

        fun notifyFailure(message: String)
    }
}

/** Attaches fetched commentary to the items it belongs to, then tells the observer. */
class FetchCommentaryCallback(
        private val itemsById: Map<String, FeedItem>,
        private val manager: FlipboardManager,
        private val observer: FollowSuggestionSource.CommentaryObserver?,
        private val requestedIds: List<String>,
) {
    fun onResult(result: CommentaryResult) {
        val updated = ArrayList<FeedItem>()
        for (item in result.items) {
            val target = item.id?.let { itemsById[it] } ?: continue
            target.setNewCommentary(item, true)
            updated.add(target)
        }
        manager.logger.debug("commentary for %d of %d items", updated.size, requestedIds.size)
        observer?.onCommentaryFetched(updated)
    }

    fun onFailure(message: String?) {
        manager.logger.warn("commentary failed: %s", message)
        observer?.onCommentaryFailed(message)
    }
}

/**
 * Ends a mark-read request of FlipboardManager: on success the sent items leave the queue, and
 * items queued meanwhile are sent next; on failure they stay queued for the next flush.
 */
class MarkReadCallback(
        private val items: List<FeedItem>,
        private val manager: FlipboardManager,
        private val section: Section,
) {
    fun onSuccess() {
        items.forEach { item -> manager.pendingReadItems.remove(item.id) }
        manager.markingRead.set(false)
        if (manager.pendingReadItems.isNotEmpty()) {
            manager.markItemRead(section, null)
        }
    }

    fun onFailure(message: String?) {
        manager.logger.warn("mark read failed: %s", message)
        manager.markingRead.set(false)
    }
}
