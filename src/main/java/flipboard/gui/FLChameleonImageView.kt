package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

/**
 * An icon that takes on a colour: its drawable is tinted with the default colour, which callers
 * change to match the surface the icon sits on.
 */
open class FLChameleonImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    var defaultColor: Int? = null
        private set

    fun setDefaultColor(color: Int) {
        defaultColor = color
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }

    fun setDefaultColorResource(colorResId: Int) {
        setDefaultColor(ContextCompat.getColor(context, colorResId))
    }
}
