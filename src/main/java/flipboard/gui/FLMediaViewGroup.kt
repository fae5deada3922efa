/*
 * Turns a list of media items into a mosaic of reused FLMediaView children. setMedia caps the list
 * at four, has ensureViews grow the child pool and record how many views are shown, then starts
 * one image request per view. That count, held in shownCount, picks the cell pattern in cells,
 * which both onMeasure and onLayout call, so the two passes always agree. Layout mirrors the cells
 * for right-to-left text, and any other children are measured and placed at the top-left of the
 * padding, drawn above the media views.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.util.ImageManager

/**
 * Shows one to four images as a mosaic: one fills the view, two sit side by side, three put a
 * large image at the start with two stacked beside it, four make a 2x2 grid. A foreground drawable
 * (a scrim for text laid over the images) can be put above them all.
 */
open class FLMediaViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** One thing the group can show. */
    sealed class MediaItem {
        class MediaImageItem(val image: ValidImage) : MediaItem()
        class LegacyImageItem(val image: Image) : MediaItem()
    }

    /**
     * The gap between cells is 2dp rounded to whole pixels; at density 3 it is 6px.
     */
    private val gap = Math.round(2 * resources.displayMetrics.density)
    private val mediaViews = mutableListOf<FLMediaView>()
    /**
     * This is set only by ensureViews. Before the first setMedia it is 0, so cells is empty and no
     * media view is measured or laid out.
     */
    private var shownCount = 0

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }

    fun setMedia(items: List<MediaItem>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) {
        // Items past the fourth are dropped. An empty list leaves every media view hidden.
        val shown = items.take(MAX_ITEMS)
        ensureViews(shown.size)
        shown.forEachIndexed { index, item ->
            val mediaView = mediaViews[index]
            // Views are kept across calls, so each one is reset before it gets a new request.
            mediaView.reset()
            mediaView.visibility = View.VISIBLE
            mediaView.setOnClickListener(clickListener)
            mediaView.setOnLongClickListener(longClickListener)
            // The platform's setOnClickListener turns clickability on even for a null listener, so
            // these flags are set from the listeners afterwards.
            mediaView.isClickable = clickListener != null
            mediaView.isLongClickable = longClickListener != null
            val request = ImageManager.createRequestBuilder(context)
            when (item) {
                is MediaItem.MediaImageItem -> request.validImage(item.image).intoMedia(mediaView)
                is MediaItem.LegacyImageItem -> request.image(item.image).intoMedia(mediaView)
            }
        }
        // The number of cells can change while the view's size stays the same, so a new layout
        // pass is asked for.
        requestLayout()
    }

    fun bindMedia(items: List<MediaItem>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) =
        setMedia(items, clickListener, longClickListener)

    fun setImages(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) =
        setMedia(images.map { MediaItem.LegacyImageItem(it) }, clickListener, longClickListener)

    fun bindImages(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) =
        setImages(images, clickListener, longClickListener)

    fun setImage(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) =
        setImages(images, clickListener, longClickListener)

    private fun ensureViews(count: Int) {
        while (mediaViews.size < count) {
            val mediaView = FLMediaView(context)
            mediaViews.add(mediaView)
            // Adding at this index keeps the media views first in child order, ahead of other
            // children, which therefore draw over them.
            addView(mediaView, mediaViews.size - 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // Extra views are cleared and set to GONE rather than removed, so a later call with more
        // items can reuse them.
        mediaViews.forEachIndexed { index, view ->
            if (index >= count) {
                view.clear()
                view.visibility = View.GONE
            }
        }
        shownCount = count
    }

    /** The cells of the mosaic as (left, top, right, bottom) within [width] x [height]. */
    private fun cells(width: Int, height: Int): List<IntArray> {
        // With width 300 and gap 6, halfW is 147 and right is 153, so both columns are 147px wide.
        // With width 301 the right column gets the spare pixel and is 148px wide.
        val halfW = (width - gap) / 2
        val halfH = (height - gap) / 2
        val right = halfW + gap
        val bottom = halfH + gap
        // The else branch covers four, because setMedia never shows more than MAX_ITEMS.
        return when (shownCount) {
            0 -> emptyList()
            1 -> listOf(intArrayOf(0, 0, width, height))
            2 -> listOf(intArrayOf(0, 0, halfW, height), intArrayOf(right, 0, width, height))
            3 -> listOf(
                intArrayOf(0, 0, halfW, height),
                intArrayOf(right, 0, width, halfH),
                intArrayOf(right, bottom, width, height)
            )
            else -> listOf(
                intArrayOf(0, 0, halfW, halfH),
                intArrayOf(right, 0, width, halfH),
                intArrayOf(0, bottom, halfW, height),
                intArrayOf(right, bottom, width, height)
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        // Each media view is sized exactly to its cell. maxOf(0, …) keeps a size from going
        // negative when the content area is smaller than the gap.
        cells(contentWidth, contentHeight).forEachIndexed { index, cell ->
            mediaViews[index].measure(
                MeasureSpec.makeMeasureSpec(maxOf(0, cell[2] - cell[0]), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxOf(0, cell[3] - cell[1]), MeasureSpec.EXACTLY)
            )
        }
        // Children that are not media views, such as overlays, are measured against this group's
        // own specs.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !is FLMediaView || child !in mediaViews) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = right - left - paddingLeft - paddingRight
        val contentHeight = bottom - top - paddingTop - paddingBottom
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        cells(contentWidth, contentHeight).forEachIndexed { index, cell ->
            val l = if (rtl) contentWidth - cell[2] else cell[0]
            val r = if (rtl) contentWidth - cell[0] else cell[2]
            mediaViews[index].layout(paddingLeft + l, paddingTop + cell[1], paddingLeft + r, paddingTop + cell[3])
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !is FLMediaView || child !in mediaViews) {
                // Other children are placed at the padded top-left corner at their measured size.
                child.layout(paddingLeft, paddingTop, paddingLeft + child.measuredWidth, paddingTop + child.measuredHeight)
            }
        }
    }

    companion object {
        /**
         * This matches the largest pattern cells can lay out.
         */
        const val MAX_ITEMS = 4
    }
}
