/*
 * Supplies one page per ConfigSection to a ViewPager: instantiateItem builds a full-size media
 * tile with the section's title pinned to its bottom, adds it to the container and returns the
 * page view itself as the key, which isViewFromObject checks by identity and destroyItem removes.
 * Tapping a page opens the section.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigSection
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The pages of the explore spotlight carousel: one picture tile per section, its title over the
 * picture; a tap opens the section.
 */
class CarouselAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {

    override fun getCount(): Int = sections.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sections[position]
        val page = FrameLayout(context)
        val image = FLMediaView(context)
        page.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The brick's image wins over the section's own; with neither, the tile stays without a
        // picture.
        val url = section.brick?.imageURL ?: section.imageURL
        if (!url.isNullOrEmpty()) {
            ImageManager.createRequestBuilder(context).fallbackUrl(url).intoMedia(image)
        }
        // 16 dp turned into pixels; at density 2.0 this is 32 px on every side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        page.addView(TextView(context).apply {
            text = section.title
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
            setPadding(padding, padding, padding, padding)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        page.setOnClickListener {
            SectionLauncher.fromSection(Section(section)).startSection(context, "explore_spotlight")
        }
        // The page must be added to the container here, since the pager only receives the returned
        // object.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
