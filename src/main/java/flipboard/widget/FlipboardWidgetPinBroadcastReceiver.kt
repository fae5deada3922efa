package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import flipboard.app.CoreInitializer
import flipboard.app.R

/** Told by the launcher when a widget the user asked to pin (from widget settings) was placed. */
class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        CoreInitializer.initialize(context)
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        FlipboardWidgetManager.instance.logger.info("widget %d pinned", appWidgetId)
        FlipboardWidgetManager.instance.scheduleUpdates()
        Toast.makeText(context, R.string.widget_pinned_message, Toast.LENGTH_SHORT).show()
    }
}
