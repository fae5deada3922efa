/*
 * Maps each widget id to a section id in its own preferences file, keeps one WidgetUpdater per
 * section in use, and drives the refresh alarm. The widget providers call getSectionIdForWidget
 * and getUpdater when drawing, onWidgetsDeleted when widgets go, and scheduleUpdates when widgets
 * come or go. The alarm's broadcast returns to the provider, which calls refreshAll. The updater
 * map is guarded by this object's lock, so getUpdater, refreshAll and onWidgetsDeleted never run
 * at the same time.
 */
package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import intents.PendingIntentFlags
import widget.WidgetUpdater

/**
 * Keeps the home-screen widgets' state: which section each widget shows (cover stories unless
 * set), one [WidgetUpdater] per shown section, and the periodic refresh the user picked in the
 * widget settings.
 */
class FlipboardWidgetManager private constructor() {

    private val context: Context
        get() = FlipboardManager.instance.appContext

    val logger: Logger = Logger.create("widget")

    /**
     * Keyed by section id, so widgets that show the same section share one updater; it is only
     * touched inside the synchronized methods.
     */
    private val updaters = HashMap<String, WidgetUpdater>()

    /**
     * A widget with no saved choice shows DEFAULT_SECTION_ID; for example, widget 12 with no
     * "widget_section_12" key shows cover stories.
     */
    fun getSectionIdForWidget(appWidgetId: Int): String =
        getPreferences().getString(KEY_WIDGET_SECTION_PREFIX + appWidgetId, null) ?: DEFAULT_SECTION_ID

    /** The updater of [sectionId]; creating it starts a fetch of the section. */
    @Synchronized
    fun getUpdater(sectionId: String): WidgetUpdater =
        updaters[sectionId] ?: WidgetUpdater(context, findSection(sectionId)).also { updaters[sectionId] = it }

    /** Fetches every shown section again. */
    @Synchronized
    fun refreshAll() {
        // The keys are copied first because clearing the map also empties its live key set; each
        // old updater is disposed before its section gets a new one.
        val sectionIds = updaters.keys.toList()
        updaters.values.forEach { it.dispose() }
        updaters.clear()
        sectionIds.forEach { getUpdater(it) }
    }

    /** Drops what belonged to deleted widgets. */
    @Synchronized
    fun onWidgetsDeleted(appWidgetIds: IntArray) {
        val editor = getPreferences().edit()
        appWidgetIds.forEach { editor.remove(KEY_WIDGET_SECTION_PREFIX + it) }
        // apply writes to disk later but updates the in-memory values at once, so the section
        // lookups below no longer see the removed keys.
        editor.apply()
        val shown = allWidgetIds().map { getSectionIdForWidget(it) }.toSet()
        // An updater stays while any remaining widget shows its section: with two widgets on cover
        // stories, deleting one keeps the shared updater.
        val unused = updaters.keys.filter { it !in shown }
        unused.forEach { updaters.remove(it)?.dispose() }
    }

    private fun findSection(sectionId: String): Section =
        FlipboardManager.instance.user.getSection(sectionId) ?: Section(sectionId, null, null, "flipboard", null, false)

    private fun allWidgetIds(): List<Int> {
        val manager = AppWidgetManager.getInstance(context)
        return listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java).flatMap {
            manager.getAppWidgetIds(ComponentName(context, it)).toList()
        }
    }

    /** Sets or clears the alarm that refreshes the widgets at the chosen interval. */
    fun scheduleUpdates() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, FlipboardWidgetMedium::class.java).setAction(ACTION_PERIODIC_UPDATE)
        // Request code 0 and the same explicit intent each time give a matching PendingIntent, so
        // cancel removes the alarm set earlier and a new setInexactRepeating replaces it rather
        // than adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        val interval = getUpdateInterval()
        // When no widget of either size is left, the alarm is cancelled even if an interval is
        // saved.
        if (interval == Companion.UpdateInterval.NEVER || allWidgetIds().isEmpty()) {
            alarmManager.cancel(pendingIntent)
        } else {
            // ELAPSED_REALTIME does not wake the device; the first refresh comes one interval from
            // now, for example 30 minutes for HALF_HOUR.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval.millis, interval.millis, pendingIntent)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "flipboard_widgets"
        private const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"
        private const val KEY_WIDGET_SECTION_PREFIX = "widget_section_"
        const val DEFAULT_SECTION_ID = "auth/flipboard/coverstories"
        internal const val ACTION_PERIODIC_UPDATE = "flipboard.widget.action.PERIODIC_UPDATE"

        enum class UpdateInterval(val millis: Long, val displayNameResId: Int) {
            NEVER(0L, R.string.widget_update_interval_never),
            HALF_HOUR(AlarmManager.INTERVAL_HALF_HOUR, R.string.widget_update_interval_half_hour),
            HOUR(AlarmManager.INTERVAL_HOUR, R.string.widget_update_interval_hour),
            HALF_DAY(AlarmManager.INTERVAL_HALF_DAY, R.string.widget_update_interval_half_day),
            DAY(AlarmManager.INTERVAL_DAY, R.string.widget_update_interval_day)
        }

        @JvmStatic
        val instance: FlipboardWidgetManager by lazy { FlipboardWidgetManager() }

        @JvmStatic
        fun getPreferences(): SharedPreferences =
            FlipboardManager.instance.appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        /** The saved interval; NEVER while none is saved. */
        @JvmStatic
        fun getUpdateInterval(): UpdateInterval {
            val millis = getPreferences().getLong(KEY_UPDATE_INTERVAL, 0L)
            // A stored value that matches no entry falls back to NEVER; a stored 3600000 gives
            // HOUR.
            return UpdateInterval.values().firstOrNull { it.millis == millis } ?: UpdateInterval.NEVER
        }

        @JvmStatic
        fun setUpdateInterval(interval: UpdateInterval) {
            // Rescheduling right after saving makes the alarm follow the new choice at once; NEVER
            // stores 0 and so cancels the alarm.
            getPreferences().edit().putLong(KEY_UPDATE_INTERVAL, interval.millis).apply()
            instance.scheduleUpdates()
        }
    }
}
