package widget

import android.content.Intent
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.WidgetAction

/** Records an app start from a home-screen widget. */
object WidgetIntentHandler {

    /**
     * Marks the session as started from the widget and logs the tap. The section, item and
     * navFrom are read from [intent] where the arguments leave them out.
     */
    @JvmStatic
    fun handle(intent: Intent, sectionId: String?, itemId: String?, navFrom: String?) {
        val from = navFrom ?: WidgetAction.LAUNCH_FROM_WIDGET
        FlipboardManager.instance.navFrom = from
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "widget")
            .set(UsageEvent.CommonEventData.nav_from, from)
            .set(UsageEvent.CommonEventData.section_id, sectionId ?: intent.getStringExtra(WidgetAction.EXTRA_SECTION_ID))
            .set(UsageEvent.CommonEventData.target_id, itemId ?: intent.getStringExtra(WidgetAction.EXTRA_ITEM_ID))
            .set(UsageEvent.CommonEventData.item_type, intent.getStringExtra(WidgetAction.EXTRA_WIDGET_SIZE))
            .submit()
    }
}
