package flipboard.gui.section

import android.os.Handler
import android.os.Looper
import app.experiments.RemoteConfigFlags
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Offers a similar article after the user read one: when an item of [section] that carries
 * similar items has been opened and the feed becomes active again, the first of those similar
 * items not offered before is handed to [onSimilarItem] (the feed inserts it where the reader is),
 * after the delay Remote Config sets; a negative delay turns the offers off.
 */
class SimilarArticleTracker(
    private val section: Section,
    private val onSimilarItem: (FeedItem) -> Unit
) {
    private var active = false
    private var lastOpened: FeedItem? = null
    private val offeredIds = HashSet<String>()
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    /** An item of the section was opened; its similar items are offered on return. */
    fun onItemOpened(item: FeedItem) {
        if (!item.similarItems.isNullOrEmpty()) {
            lastOpened = item
        }
    }

    /** The feed came on screen (true) or went away (false). */
    fun setActive(active: Boolean) {
        val returning = active && !this.active
        this.active = active
        if (!active) {
            pending?.let { handler.removeCallbacks(it) }
            pending = null
        } else if (returning) {
            val delaySeconds = RemoteConfigFlags.getInsertSimilarArticleDelaySeconds()
            if (delaySeconds < 0) return
            val offer = Runnable { if (this.active) offerSimilar() }
            pending = offer
            handler.postDelayed(offer, delaySeconds * 1000)
        }
    }

    private fun offerSimilar() {
        val opened = lastOpened ?: return
        lastOpened = null
        val known = section.items.mapTo(HashSet()) { it.id }
        val next = opened.similarItems?.firstOrNull { it.id !in offeredIds && it.id !in known } ?: return
        offeredIds += next.id
        onSimilarItem(next)
    }
}
