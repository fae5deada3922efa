/*
 * Carousel pager over ConfigSection pages that loops endlessly and advances on its own.
 * setCardSections wraps the list with a copy of the last page in front and the first page at the
 * end. Whenever a scroll settles on one of those copies, the page listener jumps without animation
 * to the matching real page. A self-reposting runnable moves forward one page every 5 s; it starts
 * 2 s after attach or after a temporary detach ends, stops on detach and on touch, and resumes 5 s
 * after a touch ends. The constructor uses reflection to install a scroller with three times the
 * normal scroll duration, and only logs the exception if that fails.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.CarouselAdapter
import flipboard.model.ConfigSection
import flipboard.util.Logger

class LoopingCarouselPager(context: Context) : ViewPager(context) {
    /**
     * Adapter count, including the two edge copies. It stays 0 until setCardSections runs, which
     * keeps startAutoScroll from posting.
     */
    private var pageCount = 0
    /**
     * Starts at 1, the first real page after the leading copy.
     */
    private var currentPage = 1

    init {
        this.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Once scrolling settles on one of the duplicated edge pages, jump to the matching real page.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // With sections A, B, C the pages are C, A, B, C, A. If the count is 5, the
                    // last real index is 3, so settling on index 0 jumps to 3 and settling on
                    // index 4 jumps to 1.
                    val lastRealPageIndex = pageCount - 2
                    currentPage = when {
                        currentItem == 0 -> {
                            setCurrentItem(lastRealPageIndex, false)
                            lastRealPageIndex
                        }
                        currentItem > lastRealPageIndex -> {
                            setCurrentItem(1, false)
                            1
                        }
                        else -> currentItem
                    }
                }
            }
        })

        try {
            // Use reflection to reduce the speed that the pager auto-scrolls
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")

            mScroller.isAccessible = true
            val sInterpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            sInterpolator.isAccessible = true
            // sInterpolator is read with a null receiver, so it is treated as a static field.
            val interpolator = sInterpolator.get(null) as Interpolator
            val scroller = FixedSpeedScroller(context, interpolator)
            scroller.setScrollFactor(3.0)
            mScroller.set(this, scroller)
        } catch (e: NoSuchFieldException) {
            Logger.LoggerHolder.instance().logException(e)
        } catch (e: IllegalAccessException) {
            Logger.LoggerHolder.instance().logException(e)
        }
    }

    fun startAutoScroll(delayMillis: Long) {
        // Stops first, so at most one auto-scroll runnable is ever pending.
        stopAutoScroll()
        if (pageCount > 0) {
            // Returns the pager to the last tracked page before the delayed advance is scheduled.
            setCurrentItem(currentPage)
            postDelayed(autoScrollRunnable, delayMillis)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    private val autoScrollRunnable: Runnable = object : Runnable {
        override fun run() {
            // Moving past the last real page lands on the trailing copy; the idle handler then
            // resets to page 1.
            currentPage++
            setCurrentItem(currentPage, true)
            postDelayed(this, CAROUSEL_SLIDE_DELAY.toLong())
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(CAROUSEL_INITIAL_DELAY.toLong())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        startAutoScroll(CAROUSEL_INITIAL_DELAY.toLong())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Any press or drag halts auto-scrolling, and lifting or cancelling restarts it after the
        // normal slide delay.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stopAutoScroll()
            }
            MotionEvent.ACTION_MOVE -> {
                stopAutoScroll()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                startAutoScroll(CAROUSEL_SLIDE_DELAY.toLong())
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Requires a non-empty list: an empty one throws IndexOutOfBoundsException at sections[size -
     * 1]. A single section A produces A, A, A.
     */
    fun setCardSections(sections: List<ConfigSection>) {
        val sectionList = ArrayList<ConfigSection>()

        // Since we need to loop around after the last item, we add the last page to the beginning and first page to the end of the list.
        // We can then jump from first/last pages to second/second to last pages.
        sectionList.add(sections[sections.size - 1])
        sectionList.addAll(sections)
        sectionList.add(sections[0])

        val adapter = CarouselAdapter(context, sectionList)
        setAdapter(adapter)
        pageCount = adapter.count
    }

    // A scroller that stretches every scroll duration by a factor
    private class FixedSpeedScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        private var scrollFactor = 1.0

        fun setScrollFactor(scrollFactor: Double) {
            this.scrollFactor = scrollFactor
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Every scroll, animated or not, has its duration multiplied by the factor, truncated
            // to an Int.
            super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
        }
    }

    companion object {
        private const val CAROUSEL_INITIAL_DELAY = 2000
        private const val CAROUSEL_SLIDE_DELAY = 5000
    }
}
