package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import flipboard.service.FlipboardManager

/**
 * A TextView in the app's typefaces: on creation a plain or italic style gets the app's normal
 * face and a bold style the app's bold face. Callers can still set any typeface afterwards.
 */
open class FLTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr), FLTextIntf {

    init {
        if (!isInEditMode) {
            applyAppTypeface(this.typeface)
        }
    }

    private fun applyAppTypeface(current: Typeface?) {
        val manager = FlipboardManager.instance
        typeface = if (current?.isBold == true) manager.bold else manager.normal
    }

    /** Sets the text size in [unit] (a TypedValue.COMPLEX_UNIT_* constant, 0 = px). */
    fun setTextSizeSP(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }

    /** Sets the text size in scaled pixels. */
    fun setTextSizeSP(size: Float) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun applyTextSize(unit: Int, size: Float) {
        setTextSize(unit, size)
    }
}
