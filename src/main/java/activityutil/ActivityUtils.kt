package activityutil

import android.view.View
import extensions.findActivity
import flipboard.activities.FlipboardActivity

object ActivityUtils {

    /** The FlipboardActivity [view] is shown in; throws when there is none. */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity = view.findActivity()
}
