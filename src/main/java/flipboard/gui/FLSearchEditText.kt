package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

/** A single-line search field: the keyboard shows a search action. */
open class FLSearchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : FLEditText(context, attrs, defStyleAttr) {

    init {
        isSingleLine = true
        imeOptions = imeOptions or EditorInfo.IME_ACTION_SEARCH
    }
}
