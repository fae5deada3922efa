package fragments

import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * A screen part that is shown as a dialog over a [FlipboardActivity], for the tablet table of
 * contents (profile, search, notifications).
 */
open class BaseFragment : DialogFragment() {

    /** Shows this fragment as a dialog of [manager] under [tag]; nothing happens once [manager] is finishing. */
    fun showIn(manager: FlipboardActivity, tag: String) {
        if (!manager.isAlive || manager.supportFragmentManager.isStateSaved) return
        show(manager.supportFragmentManager, tag)
    }

    fun show(activity: FlipboardActivity, tag: String) = showIn(activity, tag)
}
