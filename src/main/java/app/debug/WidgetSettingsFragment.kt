/*
 * Builds the widget settings screen from two sections. The pin section adds a row that asks the
 * launcher to pin the medium widget, on API 26 and above, when the system supports pinning. The
 * update-interval section lists every FlipboardWidgetManager UpdateInterval as a radio button. A
 * stored value of NEVER is written first if no interval has ever been saved. Clicking a button
 * checks it, unchecks the previous one and saves the interval.
 */
package app.debug

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import intents.PendingIntentFlags
import res.StringRes

class WidgetSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)
        addWidgetPinSection(screen)
        addUpdateIntervalSection(screen)
        preferenceScreen = screen
    }

    private fun addWidgetPinSection(root: PreferenceScreen) {
        // request pin widget only available in SDK 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 the whole section, including its category, is skipped.
            return
        }

        val context = requireContext()
        // The category is added before the service and support checks, so it may stay empty, which
        // is why removeMarginWhenEmpty is set.
        val category = FLPreferenceCategory(context)
        category.removeMarginWhenEmpty = true
        category.isIconSpaceReserved = false
        root.addPreference(category)

        // If AppWidgetManager is unavailable, the section ends with its empty category.
        val appWidgetManager: AppWidgetManager = context.getSystemService(AppWidgetManager::class.java) ?: return

        val isWidgetPinSupported = appWidgetManager.isRequestPinAppWidgetSupported
        // When the launcher cannot pin widgets, no pin row is added.
        if (isWidgetPinSupported) {
            Preference(context).also {
                it.setTitle(StringRes.pin_widget_title)
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener { pref -> requestWidgetPin(context, appWidgetManager, pref) }
                it.isIconSpaceReserved = false
            }.also {
                category.addPreference(it)
            }
        }
    }

    private fun addUpdateIntervalSection(root: PreferenceScreen) {
        val context = requireContext()
        PreferenceCategory(context).also { category ->
            category.setTitle(StringRes.widget_update_interval_title)
            category.isIconSpaceReserved = false
        }.also {
            root.addPreference(it)

            var selectedPreference: Preference? = null

            with(FlipboardWidgetManager) {
                // If the interval key was never written, NEVER is stored first, so the read below
                // always finds a saved value.
                if (!getPreferences().contains("pref_key_widget_update_interval_millis")) {
                    setUpdateInterval(FlipboardWidgetManager.Companion.UpdateInterval.NEVER)
                }
            }

            // The interval is read once, and only the matching button starts checked.
            val selectedValue = FlipboardWidgetManager.getUpdateInterval()
            FlipboardWidgetManager.Companion.UpdateInterval.entries.forEach { updateInterval ->
                RadioButtonPreference(context).apply {
                    setTitle(updateInterval.displayNameResId)
                    setChecked(selectedValue == updateInterval)
                    if (isChecked) {
                        selectedPreference = this
                    }
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        // The shared selectedPreference keeps a single button checked across all
                        // the listeners.
                        if (selectedPreference != this) {
                            (selectedPreference as CheckBoxPreference?)?.setChecked(false)
                            selectedPreference = this
                        }
                        // The interval is saved on every click, even when it is already selected.
                        FlipboardWidgetManager.setUpdateInterval(updateInterval)
                        true
                    }
                    isIconSpaceReserved = false
                }.also { pref ->
                    it.addPreference(pref)
                }
            }
        }
    }

    companion object {
        private fun requestWidgetPin(context: Context, appWidgetManager: AppWidgetManager, preference: Preference): Boolean {
            val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.general
            )
            // A pin_widget_to_home enter event is recorded before the pin request is made.
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
            usageEvent.submit()

            // The broadcast to FlipboardWidgetPinBroadcastReceiver uses request code 0 with
            // FLAG_UPDATE_CURRENT, passed through PendingIntentFlags.withMutability with false. It
            // is the success callback the system sends once the widget is pinned.
            val pinWidgetIntent = PendingIntent.getBroadcast(context, 0,
                Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java),
                PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
            val myProvider = ComponentName(context, FlipboardWidgetMedium::class.java)
            // The request targets the FlipboardWidgetMedium provider with null extras. The system
            // then shows its own pin dialog.
            appWidgetManager.requestPinAppWidget(myProvider, null, pinWidgetIntent)
            return true
        }
    }
}
