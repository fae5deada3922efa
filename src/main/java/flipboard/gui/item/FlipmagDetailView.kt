package flipboard.gui.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A paginated article (a "flipmag"): its pages side by side in a pager. Pages that play media
 * implement [CurrentPageAware] to know when they are the page in view.
 */
class FlipmagDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /** A page told whether it is the one in view. */
    interface CurrentPageAware {
        fun setIsCurrentPage(isCurrentPage: Boolean)
    }

    private val pages = ArrayList<View>()

    init {
        adapter = object : PagerAdapter() {
            override fun getCount(): Int = pages.size

            override fun isViewFromObject(view: View, item: Any): Boolean = view === item

            override fun instantiateItem(container: android.view.ViewGroup, position: Int): Any {
                val page = pages[position]
                (page.parent as? android.view.ViewGroup)?.removeView(page)
                container.addView(page)
                return page
            }

            override fun destroyItem(container: android.view.ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateCurrent(position)
        })
    }

    fun setPages(newPages: List<View>) {
        pages.clear()
        pages.addAll(newPages)
        adapter?.notifyDataSetChanged()
        updateCurrent(currentItem)
    }

    private fun updateCurrent(position: Int) {
        pages.forEachIndexed { index, page -> (page as? CurrentPageAware)?.setIsCurrentPage(index == position) }
    }
}
