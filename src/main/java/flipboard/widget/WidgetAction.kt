package flipboard.widget

/** The broadcasts and intent extras the home-screen widgets use. */
object WidgetAction {

    enum class Action(val keyValue: String) {
        /** The widget's section started fetching: the widget shows its progress. */
        ACTION_WIDGET_LOADING("flipboard.widget.action.WIDGET_LOADING"),

        /** The fetch that [ACTION_WIDGET_LOADING] announced has ended: the widget redraws. */
        ACTION_WIDGET_REFRESH("flipboard.widget.action.WIDGET_REFRESH")
    }

    /** Set to [LAUNCH_FROM_WIDGET] on the intent a widget tap opens. */
    const val EXTRA_LAUNCH_FROM = "launch_from"
    const val LAUNCH_FROM_WIDGET = "widget"
    const val EXTRA_SECTION_ID = "widget_section_id"
    const val EXTRA_ITEM_ID = "widget_item_id"
    const val EXTRA_WIDGET_SIZE = "widget_size"
}
