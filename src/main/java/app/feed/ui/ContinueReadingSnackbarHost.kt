package app.feed.ui

import android.view.View

/** A [ContinueReadingHost] that offers the "continue where you left off" snackbar itself. */
interface ContinueReadingSnackbarHost : ContinueReadingHost {
    fun showSnackbar(view: View, position: Int) =
        ContinueReadingHost.ContinueReadingSnackbar.showSnackbar(this, view, position)
}
