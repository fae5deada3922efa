package ads.nativead

import android.view.View
import extensions.findActivity
import flipboard.activities.FlipboardActivity

/** Finds the screen a view is shown in. */
object ViewContextHelper {
    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = view.findActivity()
}
