/*
 * Builds a preference screen in code with one switch per logger returned by Logger.all(). Each
 * switch starts from that logger's current state, and flipping it calls Logger.setEnabled with the
 * logger's name.
 */
package app.debug

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import flipboard.util.Logger

/** Debug screen with a switch per logger; an enabled logger writes to logcat. */
class DebugLogsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        Logger.all().forEach { logger ->
            screen.addPreference(SwitchPreferenceCompat(context).apply {
                title = logger.name
                // The switch stores nothing in shared preferences, so each time the screen is
                // built the switch is set from the logger itself.
                isPersistent = false
                isChecked = logger.isEnabled
                isIconSpaceReserved = false
                setOnPreferenceChangeListener { _, newValue ->
                    Logger.setEnabled(logger.name, newValue as Boolean)
                    // Returning true lets the switch take the new value.
                    true
                }
            })
        }
        preferenceScreen = screen
    }
}
