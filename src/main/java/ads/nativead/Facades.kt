package ads.nativead

import android.app.Activity
import android.view.View
import flipboard.model.UserCommsItem
import flipboard.service.Section

/** Object form of the user-comms display. */
object UserCommsUtil {
    /**
     * Shows [item] on [activity], a snackbar under [anchorView] or else at the bottom of the screen. [extra], when
     * given, replaces the value the accept action sends; [section] is the context the caller has at hand and does
     * not change what is shown.
     */
    @JvmStatic
    fun showUserComm(
        item: UserCommsItem,
        activity: Activity,
        anchorView: View? = null,
        section: Section? = null,
        extra: String? = null,
        listener: ValueListener? = null,
    ) = item.showUserComm(activity, anchorView ?: activity.findViewById(android.R.id.content), acceptActionValue = extra ?: item.acceptButtonAction?.value, listener = listener)
}

typealias ValidImageSource = ImageSource
