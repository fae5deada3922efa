package utils

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtils {

    /** A mutated copy of [drawable] tinted with [color]; the original stays untouched. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable {
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_IN)
        return wrapped
    }

    /** A filter that paints everything in the color of the color resource or theme attribute [id]. */
    @JvmStatic
    fun getColor(context: Context, id: Int): ColorFilter = createColorFilter(ViewUtils.resolveColor(context, id))

    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
