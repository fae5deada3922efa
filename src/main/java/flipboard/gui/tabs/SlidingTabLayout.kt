/*
 * setViewPager builds one tab per adapter page into a single horizontal strip and keeps the tabs
 * and the pager in step both ways. A tap sets the pager's current item, and the pager's
 * page-selected callback restyles the tabs through select. Calling setViewPager again clears the
 * strip and rebuilds the tabs.
 */
package flipboard.gui.tabs

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import pager.IconPagerAdapter

/**
 * A row of tabs for a [ViewPager], one per page with the page's title (or icon); the selected tab is bold
 * and scrolled into view, and a tap selects its page.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    private val strip = LinearLayout(context)
    private var pager: ViewPager? = null

    init {
        isHorizontalScrollBarEnabled = false
        // Fill viewport stretches the strip to at least this view's width, so a few weighted tabs
        // share the full width while many tabs can scroll.
        isFillViewport = true
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(initialPosition: Int, viewPager: ViewPager, adapter: PagerAdapter) {
        pager = viewPager
        strip.removeAllViews()
        val padding = (16 * resources.displayMetrics.density).toInt()
        for (i in 0 until adapter.count) {
            // 0 stands for no icon, here and in the compound drawable call below.
            val icon = (adapter as? IconPagerAdapter)?.getPageIconRes(i) ?: 0
            // A page without a title gets its 1-based position, so page 0 reads "1".
            val tab = TextView(context).apply {
                // An icon pager's tabs show the page's icon instead of a title.
                text = if (icon != 0) null else adapter.getPageTitle(i) ?: (i + 1).toString()
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setPadding(padding, padding / 2, padding, padding / 2)
                setOnClickListener { viewPager.currentItem = i }
            }
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            strip.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        viewPager.currentItem = initialPosition
        // select is called directly so the tabs are styled even when no page-selected callback
        // follows the currentItem change.
        select(initialPosition)
    }

    private fun select(position: Int) {
        // Every tab is restyled on each call, so the previous selection is cleared without
        // tracking which it was.
        for (i in 0 until strip.childCount) {
            val tab = strip.getChildAt(i) as TextView
            tab.isSelected = i == position
            tab.setTypeface(null, if (i == position) Typeface.BOLD else Typeface.NORMAL)
            tab.alpha = if (i == position) 1f else 0.6f
        }
        // Posting waits for layout so the tab's left edge and the widths are known. The scroll
        // centres the tab: a 200px tab at left 900 in a 600px view scrolls to 900 - (600 - 200) /
        // 2 = 700. A position with no tab is skipped.
        strip.getChildAt(position)?.let { tab -> post { smoothScrollTo(tab.left - (width - tab.width) / 2, 0) } }
    }
}
