package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A swipeable row of pages under a header line (the carousel's title, or "Sponsored" for an ad).
 * The pages come from an [Adapter]; pages that care about the swipe implement
 * [PageScrollListener] and are told their size and how far they are from the middle. An arrow at
 * the end hints that there is more to swipe to, until the first swipe.
 */
class CarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Makes the page view of each item. */
    interface Adapter<T> {
        fun getItemView(item: T, position: Int, convertView: View?, parent: ViewGroup): View

        fun getItemViewType(item: T, position: Int): Int
    }

    /** A page that follows the carousel's swipes. */
    interface PageScrollListener {
        fun setPageSize(width: Int, height: Int)

        /** [alpha] is the page's offset from the middle: 0 centred, -1 or 1 a full page away. */
        fun applyScrollFade(alpha: Float)
    }

    private val pager = ViewPager(context)
    private val headerView = TextView(context)
    private val arrowView = TextView(context)
    private var adapter: Adapter<Any?>? = null
    private var items: List<Any?> = emptyList()
    private val views = SparseArray<View>()
    private var pageListener: ViewPager.OnPageChangeListener? = null

    /** The height of the header line above the pages. */
    val headerHeight: Int = (40 * resources.displayMetrics.density).toInt()

    val viewCount: Int
        get() = items.size

    init {
        val padding = (16 * resources.displayMetrics.density).toInt()
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        headerView.setTypeface(headerView.typeface, Typeface.BOLD)
        headerView.gravity = Gravity.CENTER_VERTICAL
        headerView.setPadding(padding, 0, padding, 0)
        headerView.maxLines = 1
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP))
        pager.id = View.generateViewId()
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { topMargin = headerHeight })
        arrowView.text = "\u203A"
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        arrowView.visibility = GONE
        addView(arrowView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                applyFades(position + positionOffset)
                pageListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                hideArrowHint()
                pageListener?.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                pageListener?.onPageScrollStateChanged(state)
            }
        })
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = items.size

            override fun isViewFromObject(view: View, item: Any): Boolean = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = views[position] ?: run {
                    val made = adapter?.getItemView(items[position], position, null, container) ?: View(context)
                    views.put(position, made)
                    made
                }
                (view.parent as? ViewGroup)?.removeView(view)
                container.addView(view)
                (view as? PageScrollListener)?.setPageSize(pager.width, pager.height)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }

            override fun getItemPosition(item: Any): Int = POSITION_NONE
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> setViewAdapter(adapter: Adapter<T>) {
        this.adapter = adapter as Adapter<Any?>
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        pageListener = listener
    }

    fun setItems(newItems: List<*>) {
        items = newItems.toList()
        views.clear()
        pager.adapter?.notifyDataSetChanged()
    }

    /** The page view of the item at [index], once it has been made. */
    fun getViewAt(index: Int): View? = views[index]

    /** Builds the pages again; [force] also drops the pages already made. */
    fun refreshViews(force: Boolean) {
        if (force) views.clear()
        pager.adapter?.notifyDataSetChanged()
    }

    /** The header line names the carousel: the item's title, else the section's. */
    fun setContent(section: Section, item: FeedItem) {
        headerView.text = item.title ?: item.strippedTitle ?: section.title
    }

    /** The carousel is an ad: its header says so. */
    fun markAsAd() {
        headerView.text = context.getString(flipboard.app.R.string.gui_ad_label)
    }

    fun showArrowHint() {
        arrowView.visibility = VISIBLE
        arrowView.alpha = 1f
        arrowView.animate().alpha(0f).setStartDelay(ARROW_HINT_MS).withEndAction { arrowView.visibility = GONE }.start()
    }

    private fun hideArrowHint() {
        arrowView.animate().cancel()
        arrowView.visibility = GONE
    }

    private fun applyFades(position: Float) {
        for (i in 0 until views.size()) {
            val index = views.keyAt(i)
            (views.valueAt(i) as? PageScrollListener)?.applyScrollFade(index - position)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        for (i in 0 until views.size()) {
            (views.valueAt(i) as? PageScrollListener)?.setPageSize(w, h - headerHeight)
        }
    }

    private companion object {
        const val ARROW_HINT_MS = 2500L
    }
}
