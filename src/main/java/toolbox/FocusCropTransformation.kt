package toolbox

import android.graphics.Bitmap
import android.graphics.PointF
import com.squareup.picasso.Transformation
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Crops a bitmap to the aspect ratio of [width] x [height], keeping the [focus] point as close to
 * the middle as the edges allow, and scales the result to [width] x [height].
 *
 * The focus is given as fractions of the image size (0..1); values above 1 are taken as pixel
 * positions in the bitmap.
 */
class FocusCropTransformation(
    private val width: Int,
    private val height: Int,
    private val focus: PointF
) : Transformation {

    init {
        require(width > 0 && height > 0) { "Invalid crop size $width x $height" }
    }

    override fun transform(source: Bitmap): Bitmap {
        val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
        val cropWidth = (width / scale).roundToInt().coerceIn(1, source.width)
        val cropHeight = (height / scale).roundToInt().coerceIn(1, source.height)
        val focusX = if (focus.x > 1f) focus.x else focus.x * source.width
        val focusY = if (focus.y > 1f) focus.y else focus.y * source.height
        val left = (focusX - cropWidth / 2f).roundToInt().coerceIn(0, source.width - cropWidth)
        val top = (focusY - cropHeight / 2f).roundToInt().coerceIn(0, source.height - cropHeight)
        val cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight)
        val result = Bitmap.createScaledBitmap(cropped, width, height, true)
        if (cropped !== result && cropped !== source) {
            cropped.recycle()
        }
        if (result !== source) {
            source.recycle()
        }
        return result
    }

    override fun key(): String = "focusCrop(${width}x$height@${focus.x},${focus.y})"
}
