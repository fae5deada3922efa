package flipboard.gui

import android.view.ViewGroup

/** Small edits of layout params. */
object LayoutParamsUtil {
    /** Sets all four margins of [params]; a null params is left alone. */
    @JvmStatic
    fun setMargins(params: ViewGroup.MarginLayoutParams?, left: Int, top: Int, right: Int, bottom: Int) {
        params?.setMargins(left, top, right, bottom)
    }
}
