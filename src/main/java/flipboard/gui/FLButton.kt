/*
 * A button that uses the app's medium typeface from FlipboardManager instead of the style's.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import flipboard.service.FlipboardManager

/** A Button in the app's medium typeface. */
open class FLButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        // The layout editor preview keeps the default typeface and never reaches FlipboardManager.
        if (!isInEditMode) {
            typeface = FlipboardManager.instance.medium
        }
    }
}
