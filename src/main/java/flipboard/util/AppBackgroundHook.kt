package flipboard.util

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import flipboard.service.FlipboardManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall

/**
 * Runs when the app goes to the background: the home-screen widgets are asked to redraw, so they
 * show what the user just saw in the app.
 */
object AppBackgroundHook {

    @JvmStatic
    fun run() {
        val context = FlipboardManager.instance.appContext
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        for (provider in listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java)) {
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
            if (ids.isEmpty()) continue
            val intent = Intent(context, provider)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(intent)
        }
    }
}
