/*
 * A Picasso transformation that center-crops a bitmap to a square, then paints it through a
 * circular shader onto a new bitmap.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Crops a bitmap to the largest centered circle (for avatars). */
class CircleTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        // For 300×200, size is 200 and the crop starts at x 50, y 0.
        val square = Bitmap.createBitmap(source, x, y, size, size)
        // When nothing is trimmed, the crop can be the source itself, and recycling it would
        // destroy the square.
        if (square !== source) {
            source.recycle()
        }
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        square.recycle()
        return result
    }

    override fun key(): String = "circle"
}
