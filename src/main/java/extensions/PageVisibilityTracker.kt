package extensions

import android.os.SystemClock

/**
 * Follows whether a page is the active one and tells its [Listener] when it becomes visible and
 * when it is hidden again, with the time it was visible.
 */
class PageVisibilityTracker(private val listener: Listener) {

    interface Listener {
        fun onPageVisible()

        /** The page was hidden after being visible for [currentPosition] milliseconds. */
        fun onPageHidden(currentPosition: Long)
    }

    private var visibleSince = -1L

    val isVisible: Boolean
        get() = visibleSince >= 0

    /** The page became the active one ([active] true) or stopped being it. Repeats are ignored. */
    fun onActiveChanged(active: Boolean) {
        if (active && !isVisible) {
            visibleSince = SystemClock.elapsedRealtime()
            listener.onPageVisible()
        } else if (!active && isVisible) {
            val shownMs = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1L
            listener.onPageHidden(shownMs)
        }
    }
}
