package flipboard.util

import android.content.Context
import android.view.View

/** Snackbar messages on a screen's content view; the same as [ViewUtil.showSnackbar]. */
object SnackbarUtil {

    @JvmStatic
    fun show(view: View?, context: Context, textResId: Int, duration: Int) =
        ViewUtil.showSnackbar(view, context, textResId, duration)
}

/** Shows an error message in a snackbar on [view] (a toast without one). */
fun showErrorSnackbar(view: View?, context: Context, textResId: Int, duration: Int) =
    ViewUtil.showSnackbar(view, context, textResId, duration)
