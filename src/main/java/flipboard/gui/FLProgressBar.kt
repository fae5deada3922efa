/*
 * Draws a horizontal bar in two colors. The left part takes a share of the view width given by
 * progress as a percentage and uses the progress color. The rest uses the remainder color, and
 * layout attributes can override either color.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import flipboard.app.R
import utils.ViewUtils

class FLProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var progress: Float = 0.toFloat()
        set(value) {
            // Redraws only when the value actually changes, so setting the same progress again
            // does nothing.
            if (field != value) {
                field = value
                invalidate()
            }
        }

    @ColorInt
    private var progressColor = Color.BLACK

    @ColorInt
    private var remainderColor = Color.LTGRAY

    private val paint = Paint()

    init {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs, R.styleable.FLProgressBar, 0, 0
            )
            progressColor = a.getColor(
                R.styleable.FLProgressBar_progressColor,
                progressColor
            )
            remainderColor = a.getColor(
                R.styleable.FLProgressBar_remainderColor,
                remainderColor
            )
            // Recycling happens after both colors are read. An attribute left out of the layout
            // keeps the default black or light gray.
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        val p = ViewUtils.clamp(progress, 0f, 100f)
        // Progress is a percentage: with width 200 and progress 37.5, the split is at x = 75. The
        // value first goes through ViewUtils.clamp with bounds 0 and 100.
        val boundary = width * p / 100f

        paint.color = progressColor
        canvas.drawRect(0f, 0f, boundary, h, paint)

        paint.color = remainderColor
        canvas.drawRect(boundary, 0f, w, h, paint)
    }
}
