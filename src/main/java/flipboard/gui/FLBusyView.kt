/*
 * A ProgressBar that always spins, using the platform's default progress bar style.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's indeterminate "working" spinner. */
open class FLBusyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr) {

    /**
     * This is set after the style and attributes are applied, so they cannot make the bar
     * determinate.
     */
    init {
        isIndeterminate = true
    }
}
