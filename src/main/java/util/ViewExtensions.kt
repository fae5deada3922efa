package util

import android.view.View
import extensions.findActivity
import flipboard.activities.FlipboardActivity

object ViewExtensions {

    /** The FlipboardActivity [view] is shown in; throws when there is none. */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity = view.findActivity()

    /** The activity hosting [view]'s card; throws when there is none. */
    @JvmStatic
    fun getHost(view: View): FlipboardActivity = view.findActivity()
}
