package cache

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

/**
 * State the whole app shares while it runs: which audio item is playing. The player reports
 * through [setPlaybackState]; item views listen with [addPlaybackStateListener].
 */
class AppCache(context: Context) {

    private val playbackListeners = CopyOnWriteArraySet<(String, Boolean) -> Unit>()

    @Volatile
    var playingItemId: String? = null
        private set

    fun addPlaybackStateListener(listener: (itemId: String, isPlaying: Boolean) -> Unit) {
        playbackListeners.add(listener)
    }

    fun removePlaybackStateListener(listener: (itemId: String, isPlaying: Boolean) -> Unit) {
        playbackListeners.remove(listener)
    }

    /** The item [itemId] started or stopped playing; every listener hears it. */
    fun setPlaybackState(itemId: String, isPlaying: Boolean) {
        playingItemId = if (isPlaying) itemId else playingItemId?.takeIf { it != itemId }
        playbackListeners.forEach { it(itemId, isPlaying) }
    }
}
