package deeplink

import android.content.Intent
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.util.LinkOpener
import flipboard.widget.WidgetAction
import widget.WidgetIntentHandler

/** Opens what an intent from outside the app (a widget tap) points at. */
object DeepLinks {

    /**
     * Opens the item the intent names, within its section, or else the section itself. The section
     * is the intent's, else [defaultSectionId]; the item is the intent's, else [itemId]. Widget
     * taps are also logged. Returns false if there was nothing to open.
     */
    @JvmStatic
    fun handleIntent(intent: Intent, defaultSectionId: String?, itemId: String?, navFrom: String?): Boolean {
        val sectionId = intent.getStringExtra(WidgetAction.EXTRA_SECTION_ID) ?: defaultSectionId ?: return false
        val targetItemId = intent.getStringExtra(WidgetAction.EXTRA_ITEM_ID) ?: itemId
        val from = navFrom ?: intent.getStringExtra("flipboard_nav_from") ?: WidgetAction.LAUNCH_FROM_WIDGET
        if (intent.getStringExtra(WidgetAction.EXTRA_LAUNCH_FROM) == WidgetAction.LAUNCH_FROM_WIDGET) {
            WidgetIntentHandler.handle(intent, sectionId, targetItemId, from)
        }
        val context = FlipboardManager.instance.appContext
        val target = if (targetItemId != null) {
            LinkOpener.createItemIntent(context, targetItemId, sectionId, false, from, null)
        } else {
            SectionLauncher.fromSectionIdOnly(sectionId).buildIntent(context, from)
        }
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(target)
        return true
    }
}
