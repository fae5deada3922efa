package ei

import android.view.View
import viewutil.SectionViewUtils

object VisibilityHelper {

    /** Tells the cards under [root] that their page became visible or hidden. */
    @JvmStatic
    fun setVisible(root: View?, visible: Boolean) = SectionViewUtils.dispatchVisibility(root, visible)
}
