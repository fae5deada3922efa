package toolbox

import android.graphics.Bitmap
import com.squareup.picasso.Transformation
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Scales a bitmap down, keeping its aspect ratio, until it fits in [maxWidth] x [maxHeight]. A
 * bound of zero or less leaves that side free; bitmaps are never scaled up.
 */
class ResizeTransformation(private val maxWidth: Int, private val maxHeight: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val widthScale = if (maxWidth > 0) maxWidth.toFloat() / source.width else 1f
        val heightScale = if (maxHeight > 0) maxHeight.toFloat() / source.height else 1f
        val scale = min(1f, min(widthScale, heightScale))
        if (scale >= 1f) {
            return source
        }
        val width = (source.width * scale).roundToInt().coerceAtLeast(1)
        val height = (source.height * scale).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, width, height, true)
        if (scaled !== source) {
            source.recycle()
        }
        return scaled
    }

    override fun key(): String = "resize(${maxWidth}x$maxHeight)"
}
