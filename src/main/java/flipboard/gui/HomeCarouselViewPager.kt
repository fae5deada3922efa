/*
 * Adds programmatic page moves to a ViewPager that lock out all touches until the pager settles,
 * then run a queued action. A scroller swapped in by reflection applies a quintic ease-out curve.
 * scrollToPage records the target and action and starts the move. When the page-change listener
 * reports IDLE, onSettled unlocks touch and runs the action. scrollEnabled separately turns
 * swiping off, and setCarouselActive forwards an active flag to the adapter's current page.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import viewutil.SectionViewUtils
import app.feed.ui.PackageItem
import nj.CarouselActivable

/**
 * A ViewPager which:
 *
 * - Ignores touch events after calling `scrollToPage` until the pager is idle again, then runs
 *   the pending action.
 */
class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs), CarouselActivable {

    var active = false

    /**
     * Eases out as (x - 1)^5 + 1. At x = 0.5 the output is already about 0.97, so most of the
     * motion happens early and it slows near the end.
     */
    private val interpolator = Interpolator { x: Float ->
        x.minus(1).let {
            it * it * it * it * it + 1
        }
    }
    private var pendingAction: (() -> Unit)? = null
    /**
     * -1 means no programmatic move is in progress; CarouselScroller reads this to choose its
     * duration.
     */
    private var pendingPage: Int = -1

    private var touchEnabled = true

    /**
     * Tracked so that moveToPage can tell whether setting currentItem started a scroll.
     */
    private var scrollState = SCROLL_STATE_IDLE

    var scrollEnabled = true

    init {
        try {
            // Swaps the pager's scroller field "mScroller" by reflection. If that fails, the default
            // scroller stays and only the custom easing and duration are lost.
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            mScroller.set(this, CarouselScroller(context, interpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
                if (state == SCROLL_STATE_IDLE) {
                    onSettled()
                }
            }
        })
    }

    fun scrollToPage(page: Int, pendingPage: Int, delay: Long = 0L, action: (() -> Unit)? = null) {
        // Already on the page: the action runs at once and touch is never locked.
        if (currentItem == page) {
            action?.let { it() }
            return
        }
        this.pendingPage = pendingPage
        touchEnabled = false
        // An action still queued from an earlier call runs before it is replaced, so it is never
        // dropped.
        pendingAction?.let { it() }
        pendingAction = action
        if (delay > 0L) {
            // With a delay, touch is locked at once but the move starts later.
            postDelayed({ moveToPage(page) }, delay)
        } else {
            moveToPage(page)
        }
    }

    private fun moveToPage(page: Int) {
        currentItem = page
        // If the pager is still idle after currentItem is set, no IDLE change will be reported, so
        // settling happens here.
        if (scrollState == SCROLL_STATE_IDLE) {
            onSettled()
        }
    }

    private fun onSettled() {
        pendingPage = -1
        touchEnabled = true
        val action = pendingAction
        pendingAction = null
        action?.let { it() }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Blocks every touch, children included, while a programmatic move is pending.
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun setCarouselActive(enabled: Boolean): Boolean {
        active = enabled
        (adapter as? PackageItem)?.let { adapter ->
            val currPage = adapter.currentPage
            // On the home page the board creator view is toggled; on any other page, that page's
            // empty state is toggled.
            if (currPage == adapter.homePage) {
                SectionViewUtils.setActive(adapter.boardCreatorView?.contentView, enabled)
            } else {
                adapter.getPageAt(currPage)?.setEmptyState(enabled, true)
            }
        }
        return enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // scrollEnabled stops only the pager's own swiping; children still receive touches through
        // dispatchTouchEvent.
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    private inner class CarouselScroller internal constructor(context: Context, interpolator: Interpolator) :
        Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (pendingPage != -1) {
                // While pendingPage is set, its value is passed as the scroll duration in place of
                // the default or the requested one.
                super.startScroll(startX, startY, dx, dy, pendingPage)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (pendingPage != -1) pendingPage else duration)
        }
    }
}
