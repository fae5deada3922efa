/*
 * Draws each widget from the first item of its section's updater and routes the widget broadcasts.
 * The manager's loading and refresh actions redraw the listed widget ids, and the periodic alarm
 * refreshes every section. Other broadcasts go to AppWidgetProvider, which dispatches them to
 * onUpdate, onDeleted, onEnabled or onDisabled. render pushes the text and tap targets at once,
 * then lets Picasso put the image into the same widget when it arrives.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.squareup.picasso.Picasso
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.util.ImageManager
import intents.PendingIntentFlags

/**
 * A home-screen widget showing the newest story with an image from its section (cover stories
 * unless set). Tapping the story opens it in the app; tapping the logo opens the app.
 *
 * @param showSubtitle whether the layout has room for the story's author line
 */
abstract class FlipboardWidgetProvider(
    private val layoutResId: Int,
    private val size: String,
    private val showSubtitle: Boolean
) : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // Runs before every branch, so the lifecycle callbacks reached through super.onReceive
        // also find the app set up.
        CoreInitializer.initialize(context)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // A broadcast without widget ids redraws nothing.
        val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: IntArray(0)
        when (intent.action) {
            WidgetAction.Action.ACTION_WIDGET_LOADING.keyValue -> ids.forEach { render(context, appWidgetManager, it, true) }
            WidgetAction.Action.ACTION_WIDGET_REFRESH.keyValue -> ids.forEach { render(context, appWidgetManager, it, false) }
            FlipboardWidgetManager.ACTION_PERIODIC_UPDATE -> FlipboardWidgetManager.instance.refreshAll()
            else -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { render(context, appWidgetManager, it, false) }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        FlipboardWidgetManager.instance.onWidgetsDeleted(appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        CoreInitializer.initialize(context)
        FlipboardWidgetManager.instance.scheduleUpdates()
    }

    override fun onDisabled(context: Context) {
        // Runs when the last widget of this size is gone; scheduleUpdates cancels the alarm only
        // if no widget of the other size remains either.
        FlipboardWidgetManager.instance.scheduleUpdates()
    }

    private fun render(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, loading: Boolean) {
        val widgetManager = FlipboardWidgetManager.instance
        val sectionId = widgetManager.getSectionIdForWidget(appWidgetId)
        val item: FeedItem? = widgetManager.getUpdater(sectionId).getWidgetItems().firstOrNull()
        val views = RemoteViews(context.packageName, layoutResId)
        // The spinner shows while loading and also while the section has no item yet; in that case
        // the title shows the loading text.
        views.setViewVisibility(R.id.widget_progress, if (loading || item == null) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.widget_title, item?.title ?: context.getString(R.string.widget_loading))
        if (showSubtitle) {
            // Only the medium layout turns this on.
            views.setTextViewText(R.id.widget_subtitle, item?.authorDisplayName ?: item?.sourceDomain ?: "")
        }
        views.setOnClickPendingIntent(R.id.widget_logo, openAppIntent(context, appWidgetId))
        views.setOnClickPendingIntent(R.id.widget_root, openItemIntent(context, appWidgetId, sectionId, item?.id))
        // This is pushed before the image loads, so the text and taps work even if the image never
        // arrives.
        appWidgetManager.updateAppWidget(appWidgetId, views)

        val imageUrl = item?.availableImage?.getLargestAvailableUrl()
        if (!imageUrl.isNullOrEmpty()) {
            // ImageManager installs the app's Picasso instance when first touched.
            ImageManager.okHttpClient
            // Picasso updates this widget's image view by its id once the download finishes.
            Picasso.get().load(imageUrl).into(views, R.id.widget_image, intArrayOf(appWidgetId))
        }
    }

    private fun openAppIntent(context: Context, appWidgetId: Int): PendingIntent {
        val intent = Intent(context, LaunchActivity::class.java)
            .putExtra(WidgetAction.EXTRA_LAUNCH_FROM, WidgetAction.LAUNCH_FROM_WIDGET)
            .putExtra(WidgetAction.EXTRA_WIDGET_SIZE, size)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request codes are unique per widget and per target: widget 7 uses 14 here and 15 for the
        // story. With FLAG_UPDATE_CURRENT, one intent does not overwrite the other or another
        // widget's intents.
        return PendingIntent.getActivity(context, appWidgetId * 2, intent,
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
    }

    private fun openItemIntent(context: Context, appWidgetId: Int, sectionId: String, itemId: String?): PendingIntent {
        // The story tap carries the section and item ids; with no item yet, the item extra is
        // null.
        val intent = LaunchActivity.createHomeIntent(context, WidgetAction.LAUNCH_FROM_WIDGET)
            .putExtra(WidgetAction.EXTRA_LAUNCH_FROM, WidgetAction.LAUNCH_FROM_WIDGET)
            .putExtra(WidgetAction.EXTRA_WIDGET_SIZE, size)
            .putExtra(WidgetAction.EXTRA_SECTION_ID, sectionId)
            .putExtra(WidgetAction.EXTRA_ITEM_ID, itemId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(context, appWidgetId * 2 + 1, intent,
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
    }
}

/** The 2x2 widget: the story's image and title. */
class FlipboardWidgetSmall : FlipboardWidgetProvider(R.layout.widget_small, "small", false)

/** The 4x2 widget: the story's image, title and author. */
class FlipboardWidgetMedium : FlipboardWidgetProvider(R.layout.widget_medium, "medium", true)
