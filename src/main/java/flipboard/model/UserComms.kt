package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.gui.Tooltip

/**
 * A message the server wants shown to the user (a dialog, tooltip, toast, snackbar or education
 * sheet), with an optional accept button and what accepting does.
 */
class UserCommsItem {
    var id: String = ""
    var type: UserCommsType = UserCommsType.DIALOG
    var displayStyleType: UserCommsDisplayType? = null
    val title: String? = null
    val description: String? = null
    val imageURL: String? = null
    val acceptButtonTitle: String? = null
    val acceptButtonAction: UserCommsAction? = null
    val closeButtonTitle: String? = null

    /** How long a snackbar stays, as a Snackbar duration (0 is "long"). */
    var duration: Int = 0

    @SerializedName("orientation")
    private var tooltipOrientation: String? = null

    /** Where a tooltip sits next to its anchor: "horizontal" beside it, anything else above or below. */
    val orientation: Tooltip.Orientation
        get() = if (tooltipOrientation.equals("horizontal", ignoreCase = true)) Tooltip.Orientation.HORIZONTAL else Tooltip.Orientation.VERTICAL
}

/** What an accept button does: open [value] as a URL, or hand [value] to the caller. */
class UserCommsAction {
    var type: UserCommsActionType? = null
    var value: String? = null
}

enum class UserCommsType {
    @SerializedName("dialog") DIALOG,
    @SerializedName("directResponse") DIRECT_RESPONSE,
    @SerializedName("tooltip") TOOLTIP,
    @SerializedName("edu") EDU,
}

enum class UserCommsDisplayType {
    @SerializedName("toast") TOAST,
    @SerializedName("snackbar") SNACKBAR,
    @SerializedName("hint") HINT,
    @SerializedName("slideUpSheet") SLIDE_UP_SHEET,
}

enum class UserCommsActionType {
    @SerializedName("url") URL,
    @SerializedName("custom") CUSTOM,
}
