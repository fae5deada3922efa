package app.feed.ui

import res.ColorRes
import res.IdRes
import res.LayoutRes
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.CarouselItemBase
import flipboard.gui.bindView as viewProperty
import utils.ViewUtils.resolveColor
import kotlin.math.max

/**
 * A row showing a topic's image and title, with a title icon and
 * personalize, remove and reorder controls.
 */
internal class TopicCarouselItem(context: Context) : CarouselItemBase(context) {

    val itemImageView by viewProperty<ImageView>(IdRes.topic_item_image)
    val titleTextView by viewProperty<TextView>(IdRes.topic_item_title)
    val titleIconView by viewProperty<View>(IdRes.topic_item_title_icon)
    val personalizeButton by viewProperty<View>(IdRes.topic_item_personalize_button)
    val removeButton by viewProperty<ImageView>(IdRes.topic_item_remove_button)
    val reorderHandleView by viewProperty<View>(IdRes.topic_item_reorder_handle)

    init {
        inflate(context, LayoutRes.topic_carousel_item, this)
        setBackgroundColor(resolveColor(context, ColorRes.background))
    }

    /**
     * Places the image, the title block and the personalize button from the start edge,
     * with the title block and button centered vertically together, and the reorder
     * handle and remove button from the end edge.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Start-edge placement begins at the item's width in RTL and at 0 in LTR.
        var leftEdge = r - l
        val frameHeight = b - t
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        if (!isRtl) leftEdge = 0

        val layoutHelper = CarouselItemBase
        // leftEdge advances by the amount layoutStart returns, so later views sit past the image.
        leftEdge += layoutHelper.layoutStart(itemImageView, leftEdge, 0, frameHeight, Gravity.CENTER_VERTICAL, isRtl)

        val titleHeight = layoutHelper.measuredHeight(titleTextView)
        val iconHeight = layoutHelper.measuredHeight(titleIconView)
        val centerBlock = max(titleHeight, iconHeight)
        val buttonHeight = layoutHelper.measuredHeight(personalizeButton)

        // Worked example: frameHeight 100, centerBlock 30 and buttonHeight 20 give emptySpace 50.
        // The button bottom is then at 75.
        val emptySpace = frameHeight + 0 - centerBlock - buttonHeight
        var topPos = frameHeight - emptySpace / 2
        layoutHelper.layoutStart(personalizeButton, leftEdge, 0, topPos, Gravity.BOTTOM, isRtl)

        // The title block sits directly above the button, bottom at 55 in the example. A title 20
        // tall in a 30 block is raised 5 more, to 50.
        topPos -= buttonHeight
        leftEdge += layoutHelper.layoutStart(
            titleTextView,
            leftEdge, 0,
            topPos - (centerBlock - titleHeight) / 2, Gravity.BOTTOM, isRtl
        )
        // The icon uses leftEdge after the title's advance, so it follows the title horizontally.
        layoutHelper.layoutStart(titleIconView, leftEdge, 0, topPos - (centerBlock - iconHeight) / 2, Gravity.BOTTOM, isRtl)

        // End-edge controls are placed from the right edge in LTR and from 0 in RTL.
        val actionPosition = 0 + (if (isRtl) 0 else r - l)
        // The remove button goes next to the handle, offset by what layoutEnd returned.
        val controlTopLeft = layoutHelper.layoutEnd(reorderHandleView, actionPosition, 0, frameHeight, Gravity.CENTER_VERTICAL, isRtl) + actionPosition
        layoutHelper.layoutEnd(removeButton, controlTopLeft, 0, frameHeight, Gravity.CENTER_VERTICAL, isRtl)
    }

    /**
     * Measures components after tile dimensions are established.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The item's own size is set before the children are measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = CarouselItemBase
        // requiredWidth collects the horizontal space taken by fixed children. The button and the
        // title get what remains.
        var requiredWidth = 0 + layoutHelper.widthOf(itemImageView)

        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        requiredWidth += layoutHelper.widthOf(removeButton)

        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        requiredWidth += layoutHelper.widthOf(reorderHandleView)

        // The personalize button is measured with the image, remove button and handle space
        // already taken.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, requiredWidth, heightMeasureSpec, 0)

        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        requiredWidth += layoutHelper.widthOf(titleIconView)

        // The title is measured last, so it also yields the icon's width.
        measureChildWithMargins(titleTextView, widthMeasureSpec, requiredWidth, heightMeasureSpec, 0)
    }
}
