/*
 * Serves a fixed list of page views to a ViewPager. The views are added and removed directly, and
 * each page view is itself the pager's key object.
 */
package ads.nativead

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/** Pager adapter over a list of ready-made page views, as carousels show them. */
open class CarouselPagerAdapter(pages: List<View> = emptyList()) : PagerAdapter() {
    private val pages = pages.toMutableList()

    fun setPages(newPages: List<View>) {
        pages.clear()
        pages.addAll(newPages)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = pages.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A view can have only one parent, so it is detached from any former container before
        // addView, which would otherwise throw.
        val page = pages[position]
        (page.parent as? ViewGroup)?.removeView(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    /**
     * Pages dropped by setPages report POSITION_NONE, so the pager destroys them; kept pages
     * report their new index.
     */
    override fun getItemPosition(item: Any): Int = pages.indexOf(item).takeIf { it >= 0 } ?: POSITION_NONE
}
