package ads.nativead

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Follows the visible sessions of an ad or video card and reports them to its [listener]: the
 * start of a session, an impression once the card has been visible for [IMPRESSION_DELAY_MS],
 * the time it was seen when it is hidden, and a pause timeout once it has stayed hidden for
 * [PAUSE_TIMEOUT_MS].
 */
class VideoEventHelper(private val listener: VideoEventListener) {

    interface VideoEventListener {
        /** The card has been visible long enough to count as an impression (once per session). */
        fun logImpression() {}

        /** A visible session began. */
        fun onSessionStart() {}

        /** A visible session of [timeMillis] ended: report what was played in it. */
        fun onPlaybackTick(timeMillis: Long) {}

        /** Autoplay may run, or may no longer run; returns whether it now runs. */
        fun setAutoPlayEnabled(enable: Boolean): Boolean = enable

        /** A visible session ended after [timeMs]. */
        fun onViewed(timeMs: Long) {}

        /** Reports how long the card was seen in the session that just ended. */
        fun trackViewed(viewedMs: Long) {}

        /** The card has been hidden for the pause timeout after a session of [timeMillis]. */
        fun onPauseTimeout(timeMillis: Long) {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var visibleSince = 0L
    private var lastSessionMs = 0L
    private var impressionLogged = false

    var isVisible = false
        private set

    private val impression = Runnable {
        if (isVisible && !impressionLogged) {
            impressionLogged = true
            listener.logImpression()
        }
    }

    private val pauseTimeout = Runnable { if (!isVisible) listener.onPauseTimeout(lastSessionMs) }

    /** Starts a session when [visible] turns true and ends it when it turns false. */
    fun setVisible(visible: Boolean) {
        if (visible == isVisible) return
        isVisible = visible
        if (visible) {
            visibleSince = SystemClock.elapsedRealtime()
            impressionLogged = false
            handler.removeCallbacks(pauseTimeout)
            listener.onSessionStart()
            handler.postDelayed(impression, IMPRESSION_DELAY_MS)
        } else {
            handler.removeCallbacks(impression)
            lastSessionMs = SystemClock.elapsedRealtime() - visibleSince
            listener.onPlaybackTick(lastSessionMs)
            listener.onViewed(lastSessionMs)
            listener.trackViewed(lastSessionMs)
            handler.postDelayed(pauseTimeout, PAUSE_TIMEOUT_MS)
        }
    }

    companion object {
        const val IMPRESSION_DELAY_MS = 1000L
        const val PAUSE_TIMEOUT_MS = 5000L
    }
}
