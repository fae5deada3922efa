/*
 * Lays out an onboarding card whose top region is a width-by-width square split into thirds. The
 * logo is centered in the first row, and a square and a double-width rectangle sit right-aligned
 * in the next rows. Below them is a bottom area that holds the header, subheader and continue
 * button. onMeasure shrinks the header and subheader text until it fits under that square, and
 * records in smallScreen whether it still does not. onLayout reads that flag, so it relies on a
 * measure pass having run first. On small screens the decorative rows are hidden and the text is
 * centered under the first row.
 */
package flipboard.gui

import ai.ColorRes
import ai.ColorRes2
import ai.IdRes
import ai.LayoutRes
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import utils.ViewUtils

class OnboardingLayout(context: Context) : CarouselItemBase(context) {
    private val backgroundView: View by bindView(IdRes.F4)
    private val secondRowSquareView: View by bindView(IdRes.D4)
    private val thirdRowRectangleView: View by bindView(IdRes.E4)
    private val bottomAreaView: View by bindView(IdRes.G4)
    private val logoView: ImageView by bindView(IdRes.J4)
    private val headerView: TextView by bindView(IdRes.I4)
    private val subheaderView: TextView by bindView(IdRes.L4)
    val continueButton: IconButton by bindView(IdRes.H4)
    private val smallDeviceTextColor: Int by lazyColor(ColorRes2.S)
    /**
     * Written by onMeasure and read by onLayout. It is true when the text plus the continue button
     * did not fit below the top square even at the smallest size tried.
     */
    private var smallScreen: Boolean = false
    private val defaultTextColor = ViewUtils.resolveColor(context, ColorRes.m)

    init {
        LayoutInflater.from(context).inflate(LayoutRes.M0, this)
    }

    /**
     * Places children from the top down, advancing by the value each placeTop returns. The right
     * edge is measured from this view's own left, so coordinates start at zero rather than at l.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val right = (r - l) - paddingRight
        var top = paddingTop
        layoutHelper.placeTop(backgroundView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
        // Example: a content width of 1080 gives rowHeight 360, so a logo measured 120 tall starts
        // at top + 120.
        val rowHeight = (right - paddingLeft) / 3
        val logoTop = top + (rowHeight - layoutHelper.measuredHeight(logoView)) / 2
        layoutHelper.placeTop(logoView, logoTop, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
        top += rowHeight
        // These rows are skipped on small screens because onMeasure set them to GONE.
        if (!smallScreen) {
            top += layoutHelper.placeTop(secondRowSquareView, top, paddingLeft, right, Gravity.RIGHT)
            top += layoutHelper.placeTop(thirdRowRectangleView, top, paddingLeft, right, Gravity.RIGHT)
            // The bottom area is placed, but top is not advanced past it, so the header and
            // subheader are centered over it rather than below it.
            layoutHelper.placeTop(bottomAreaView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
        }
        val bottomAreaTop = top
        // Example: if bottomAreaTop is 720, this edge is 1800, placeBottom returns 120 and the two
        // texts measure 300, then the header starts at 720 + (1800 - 120 - 720 - 300) / 2 = 1050.
        top = (b - t) - paddingBottom
        // Center the header and subheader between the rows above and the continue button
        top = bottomAreaTop + (top - layoutHelper.placeBottom(continueButton, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL) - bottomAreaTop - (layoutHelper.measuredHeight(headerView) + layoutHelper.measuredHeight(subheaderView))) / 2
        top += layoutHelper.placeTop(headerView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
        layoutHelper.placeTop(subheaderView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
    }

    /**
     * Uses the spec sizes as the final size in every mode and reserves a width-by-width square at
     * the top. Example: 1080 by 1920 leaves 840 for the text and button, and a 120 button leaves
     * 720 for the text.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        measureView(continueButton, widthMeasureSpec, heightMeasureSpec)
        val continueButtonHeight = layoutHelper.measuredHeight(continueButton)
        val bottomAreaHeight = height - width
        val bottomAreaHeightWithoutContinueButton = bottomAreaHeight - continueButtonHeight
        // Shrink the header and subheader text step by step, at most eight times, until both fit
        var textSize = 46f
        var subheaderTextSize = 18f
        var textViewsHeight: Int
        var i = 8
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subheaderTextSize)
            measureView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            // The sizes drop only after measuring, so the views keep the last sizes that were
            // measured. Eight passes try the header from 46 down to 32 and the subheader from 18
            // down to 11.
            textSize -= 2f
            subheaderTextSize -= 1f
            i--
            textViewsHeight = layoutHelper.measuredHeight(headerView) + layoutHelper.measuredHeight(subheaderView)
        } while (i > 0 && textViewsHeight > bottomAreaHeightWithoutContinueButton)

        // This is the same test as the loop condition, so it is true only when even the eighth
        // pass did not fit.
        smallScreen = bottomAreaHeight < textViewsHeight + continueButtonHeight
        // With a width of 1080, squareSize is 360, giving a 360 by 360 square and a 720 by 360
        // rectangle.
        val squareSize = (width / 3)
        if (smallScreen) {
            secondRowSquareView.visibility = View.GONE
            thirdRowRectangleView.visibility = View.GONE
            bottomAreaView.visibility = View.GONE
            // On small screens the text returns to its starting sizes, is remeasured, and takes
            // smallDeviceTextColor instead of the default color.
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46f)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            measureView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(smallDeviceTextColor)
            subheaderView.setTextColor(smallDeviceTextColor)
        } else {
            secondRowSquareView.visibility = View.VISIBLE
            secondRowSquareView.layoutParams.width = squareSize
            secondRowSquareView.layoutParams.height = squareSize
            measureView(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)
            thirdRowRectangleView.visibility = View.VISIBLE
            thirdRowRectangleView.layoutParams.width = (squareSize * 2)
            thirdRowRectangleView.layoutParams.height = squareSize
            measureView(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)
            bottomAreaView.visibility = View.VISIBLE
            bottomAreaView.layoutParams.width = width
            bottomAreaView.layoutParams.height = bottomAreaHeight
            measureView(bottomAreaView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(defaultTextColor)
            subheaderView.setTextColor(defaultTextColor)
        }

        backgroundView.layoutParams.width = width
        // The background covers the whole view on small screens and only the top square otherwise.
        backgroundView.layoutParams.height = if (smallScreen) height else width
        measureView(backgroundView, widthMeasureSpec, heightMeasureSpec)
        // The logo height is forced to one ninth of the width, for example 120 for a width of
        // 1080.
        logoView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(squareSize / 3, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    companion object
}
