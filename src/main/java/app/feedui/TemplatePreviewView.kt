/*
 * Draws a scaled preview of a section page template. The background is painted gray, and each
 * template area becomes an inset rectangle with its 1-based number centered in it. Areas are
 * colored by index when numbered is set, and light gray otherwise. Area positions and sizes are
 * fractions multiplied by the view's size. The measured height comes from the width and the
 * screen's long-to-short ratio, so the preview keeps screen proportions in either its tall or its
 * wide form.
 */
package app.feedui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import utils.DimensionUtils

@SuppressLint("ViewConstructor")
class TemplatePreviewView internal constructor(
        context: Context,
        private val template: SectionPageTemplate,
        private val tall: Boolean,
        private val numbered: Boolean) : View(context) {
    private var paint = Paint()

    // Cycles through red, green and blue, changing the shade every three areas
    fun colorForIndex(index: Int): Int {
        // Example: index 4 gives segment 1, so the channel is 60 % 128 + 128 = 188, and 4 % 3 = 1
        // gives rgb(0, 188, 0). The channel always stays between 128 and 255.
        val segment = index / 3
        val channel = segment * 60 % 128 + 128
        return when (index % 3) {
            0 -> Color.rgb(channel, 0, 0)
            1 -> Color.rgb(0, channel, 0)
            else -> Color.rgb(0, 0, channel)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        var currentIndex = 0
        for (area in template.getAreas(tall)) {
            // Example: on a 400px-wide view, x 0.5 and width 0.25 give left 200 and right 300.
            var left = area.getX(tall) * width
            var top = area.getY(tall) * height
            var right = left + area.getWidth(tall) * width
            var bottom = top + area.getHeight(tall) * height
            paint.color = if (numbered) colorForIndex(currentIndex) else Color.LTGRAY
            // Insetting each side by 2px leaves a thin gray gap between neighboring areas.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)
            paint.color = Color.WHITE
            val text = (currentIndex + 1).toString()
            // Left and top are reused as the area's center point. The text is then shifted by half
            // its measured width and half the text size to center it roughly.
            left = left + (right - left) / 2
            top = top + (bottom - top) / 2
            val width1 = paint.measureText(text)
            val height1 = paint.textSize
            canvas.drawText(text, left - width1 / 2, top + height1 / 2, paint)
            currentIndex++
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val screenWidth = DimensionUtils.getScreenWidth()
        val screenHeight = DimensionUtils.getScreenHeight()
        val bigger = Math.max(screenWidth, screenHeight).toFloat()
        val smaller = Math.min(screenWidth, screenHeight).toFloat()
        // The ratio is at least 1 whatever the device orientation. Example: on a 1080x1920 screen
        // it is about 1.78, so a 540px width measures 960 tall or 303 wide.
        val aspectRatio = bigger / smaller
        if (tall) {
            setMeasuredDimension(maxWidth, (maxWidth * aspectRatio).toInt())
        } else {
            setMeasuredDimension(maxWidth, (maxWidth / aspectRatio).toInt())
        }
    }

    init {
        // Sets the text size to 32 density-independent pixels, converted to pixels.
        paint.textSize = 32 * resources.displayMetrics.density
        paint.typeface = FlipboardManager.instance.bold
        DimensionUtils.setupPaint(context, paint)
    }
}
