package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.MarginLayoutParams

/**
 * A ViewGroup whose subclasses measure and place their children by hand in onMeasure/onLayout.
 * Children get MarginLayoutParams; the companion holds the placement helpers, which all skip
 * null and GONE children and count margins.
 *
 * Vertical placers (`placeTop`, `placeBottom`) put a child at a top or bottom edge, align it
 * horizontally between `left` and `right` by gravity and return the height they used. Horizontal
 * placers (`layoutFromLeft`, `layoutStart`, ...) put it at a left, right, start or end edge, align
 * it vertically between `top` and `bottom` by gravity and return the width they used.
 */
open class CarouselItemBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /** The placement helpers, for code that reads better with a named helper. */
    val layoutHelper: Companion
        get() = Companion

    /** Measures [child] with its margins and this view's padding, nothing used. */
    /** The child with [id] that an item action is attached to; subclasses may answer from their own bindings. */
    open fun findChildView(id: Int): View? = findViewById(id)

    protected fun measureChildView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child == null || child.visibility == View.GONE) return
        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    protected fun View.measureWithMargins(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(this, widthMeasureSpec, heightMeasureSpec)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        var top = paddingTop
        for (i in 0 until childCount) {
            top += placeTop(getChildAt(i), top, left, right, Gravity.START)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = when (p) {
        null -> generateDefaultLayoutParams()
        is MarginLayoutParams -> MarginLayoutParams(p)
        else -> MarginLayoutParams(p)
    }

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    companion object {
        private fun margins(view: View): MarginLayoutParams? = view.layoutParams as? MarginLayoutParams

        private fun isShown(view: View?): Boolean = view != null && view.visibility != View.GONE

        // ---- sizes -------------------------------------------------------------------------------

        /** Measured width, 0 for a null or GONE view. */
        @JvmStatic
        fun measuredWidth(view: View?): Int = if (isShown(view)) view!!.measuredWidth else 0

        /** Measured height, 0 for a null or GONE view. */
        @JvmStatic
        fun measuredHeight(view: View?): Int = if (isShown(view)) view!!.measuredHeight else 0

        /** Measured height plus top and bottom margins, 0 for a null or GONE view. */
        @JvmStatic
        fun heightOf(view: View?): Int {
            if (!isShown(view)) return 0
            val lp = margins(view!!)
            return view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        /** Measured width plus start and end margins, 0 for a null or GONE view. */
        @JvmStatic
        fun widthOf(view: View?): Int {
            if (!isShown(view)) return 0
            val lp = margins(view!!)
            return view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        // ---- measuring ---------------------------------------------------------------------------

        /**
         * Measures [view] inside the given specs less its margins and the used space; the parent's
         * padding is not taken off (the caller's specs already describe the room the view gets).
         */
        @JvmStatic
        fun measureWithUsed(view: View?, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
            if (!isShown(view)) return
            val lp = view!!.layoutParams
            val mlp = lp as? MarginLayoutParams
            val hMargins = (mlp?.leftMargin ?: 0) + (mlp?.rightMargin ?: 0)
            val vMargins = (mlp?.topMargin ?: 0) + (mlp?.bottomMargin ?: 0)
            val childWidthSpec = ViewGroup.getChildMeasureSpec(
                widthMeasureSpec, hMargins + widthUsed, lp?.width ?: LayoutParams.WRAP_CONTENT
            )
            val childHeightSpec = ViewGroup.getChildMeasureSpec(
                heightMeasureSpec, vMargins + heightUsed, lp?.height ?: LayoutParams.WRAP_CONTENT
            )
            view.measure(childWidthSpec, childHeightSpec)
        }

        @JvmStatic
        fun measureView(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
            measureWithUsed(view, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }

        // ---- placing in a column -------------------------------------------------------------------

        private fun horizontalLeft(view: View, lp: MarginLayoutParams?, left: Int, right: Int, gravity: Int): Int {
            val leftMargin = lp?.leftMargin ?: 0
            val rightMargin = lp?.rightMargin ?: 0
            val width = view.measuredWidth
            val absolute = Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
            return when (absolute) {
                Gravity.CENTER_HORIZONTAL -> left + leftMargin + (right - left - leftMargin - rightMargin - width) / 2
                Gravity.RIGHT -> right - rightMargin - width
                else -> left + leftMargin
            }
        }

        private fun verticalTop(view: View, lp: MarginLayoutParams?, top: Int, bottom: Int, gravity: Int): Int {
            val topMargin = lp?.topMargin ?: 0
            val bottomMargin = lp?.bottomMargin ?: 0
            val height = view.measuredHeight
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> top + topMargin + (bottom - top - topMargin - bottomMargin - height) / 2
                Gravity.BOTTOM -> bottom - bottomMargin - height
                else -> top + topMargin
            }
        }

        /**
         * Lays out [view] with its top margin edge at [top], aligned between [left] and [right] by
         * the horizontal part of [gravity]; returns the height used including margins.
         */
        @JvmStatic
        fun placeTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (!isShown(view)) return 0
            val lp = margins(view!!)
            val x = horizontalLeft(view, lp, left, right, gravity)
            val y = top + (lp?.topMargin ?: 0)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return heightOf(view)
        }

        /**
         * Lays out [view] with its bottom margin edge at [bottom], aligned between [left] and
         * [right] by the horizontal part of [gravity]; returns the height used including margins.
         */
        @JvmStatic
        fun placeBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (!isShown(view)) return 0
            val lp = margins(view!!)
            val x = horizontalLeft(view, lp, left, right, gravity)
            val y = bottom - (lp?.bottomMargin ?: 0) - view.measuredHeight
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return heightOf(view)
        }

        // ---- placing in a row ----------------------------------------------------------------------

        /**
         * Lays out [view] with its left margin edge at [left], aligned between [top] and [bottom]
         * by the vertical part of [gravity]; returns the width used including margins.
         */
        @JvmStatic
        fun layoutFromLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (!isShown(view)) return 0
            val lp = margins(view!!)
            val x = left + (lp?.leftMargin ?: 0)
            val y = verticalTop(view, lp, top, bottom, gravity)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return widthOf(view)
        }

        /**
         * Lays out [view] with its right margin edge at [right], aligned between [top] and
         * [bottom] by the vertical part of [gravity]; returns the width used including margins.
         */
        @JvmStatic
        fun layoutFromRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (!isShown(view)) return 0
            val lp = margins(view!!)
            val x = right - (lp?.rightMargin ?: 0) - view.measuredWidth
            val y = verticalTop(view, lp, top, bottom, gravity)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return widthOf(view)
        }

        /**
         * Lays out [view] from the start edge [x]: rightwards from x in LTR, leftwards from x in
         * RTL. Returns the signed advance for the next start view (+width in LTR, -width in RTL).
         */
        @JvmStatic
        fun layoutStart(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int {
            return if (isRtl) -layoutFromRight(view, x, top, bottom, gravity) else layoutFromLeft(view, x, top, bottom, gravity)
        }

        /**
         * Lays out [view] from the end edge [x]: leftwards from x in LTR, rightwards from x in
         * RTL. Returns the signed advance for the next end view (-width in LTR, +width in RTL).
         */
        @JvmStatic
        fun layoutEnd(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int {
            return if (isRtl) layoutFromLeft(view, x, top, bottom, gravity) else -layoutFromRight(view, x, top, bottom, gravity)
        }

        /** Centres [view] in the rectangle [left], [top], [right], [bottom]. */
        @JvmStatic
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (!isShown(view)) return
            val x = left + (right - left - view!!.measuredWidth) / 2
            val y = top + (bottom - top - view.measuredHeight) / 2
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

    }
}

/** The same manual-layout base under the name some item views use. */
typealias ManualLayoutViewGroup = CarouselItemBase
