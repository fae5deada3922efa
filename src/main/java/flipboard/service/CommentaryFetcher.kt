package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.Logger
import io.reactivex.schedulers.Schedulers

/**
 * Fetches commentary (likes, followers, metrics) for ids, and keeps it attached to the items a
 * screen registered by social id: setting [itemsBySocialId] fetches the commentary of those items.
 */
class CommentaryFetcher {

    private val logger = Logger.create("commentary")

    /** Items by social id; a new map fetches their commentary. */
    @Volatile
    var itemsBySocialId: Map<String, FeedItem> = emptyMap()
        set(value) {
            field = value
            if (value.isNotEmpty()) {
                fetch(value.keys.toList()) {}
            }
        }

    fun update(items: Map<String, FeedItem>) {
        itemsBySocialId = items
    }

    /** Fetches the commentary of [ids]; results for registered items are attached to them first. */
    fun fetch(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        if (ids.isEmpty()) return
        FlipboardManager.instance.flapClient.client.commentary(ids, false)
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    val registered = itemsBySocialId
                    for (item in result.items) {
                        item.id?.let { registered[it] }?.setNewCommentary(item, true)
                    }
                    onFetchSuccess(result)
                }, { logger.warn("commentary fetch failed: %s", it) })
    }
}
