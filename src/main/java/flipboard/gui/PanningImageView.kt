package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import flipboard.model.Image
import flipboard.util.ImageManager

/**
 * A background image wider than its view that drifts slowly from side to side ([startPanning]) or
 * follows the reader's swipes ([panBy]). The image is scaled to the view's height.
 */
class PanningImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var offset = 0f
    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        stopPanning()
        offset = 0f
        if (image == null) {
            setImageDrawable(null)
            return
        }
        ImageManager.createRequestBuilder(context).image(image).into(this)
    }

    /** How far the image can move: its scaled width beyond the view's. */
    private fun range(): Float {
        val d = drawable ?: return 0f
        if (d.intrinsicHeight <= 0 || height == 0) return 0f
        val scale = height.toFloat() / d.intrinsicHeight
        return (d.intrinsicWidth * scale - width).coerceAtLeast(0f)
    }

    /** Moves the image by [pixels] (positive to the left), within its range. */
    fun panBy(pixels: Int) {
        offset = (offset + pixels).coerceIn(0f, range())
        applyMatrix()
    }

    /** Drifts to one end and back, over and over, at a slow even speed. */
    fun startPanning() {
        val range = range()
        if (range <= 0f || animator?.isRunning == true) return
        val from = offset
        animator = ValueAnimator.ofFloat(0f, range, 0f).apply {
            duration = (range * 40).toLong().coerceAtLeast(1000)
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                offset = it.animatedValue as Float
                applyMatrix()
            }
            start()
            currentPlayTime = (from / range * duration / 2).toLong()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    private fun applyMatrix() {
        val d = drawable ?: return
        if (d.intrinsicHeight <= 0) return
        val scale = height.toFloat() / d.intrinsicHeight
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-offset, 0f)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        offset = offset.coerceIn(0f, range())
        applyMatrix()
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        applyMatrix()
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }
}
