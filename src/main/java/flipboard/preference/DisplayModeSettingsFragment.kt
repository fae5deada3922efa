/*
 * Builds a one-item settings screen whose list choice is read from and written to NglExperiment
 * rather than stored by the preference. The value and summary come from NglExperiment.isNglEnabled
 * when the screen is built. Each change calls setNglToggle and then reads the summary again, so
 * the label follows whatever the toggle now reports.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.experiments2.NglExperiment
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * "Display mode": feeds as a vertical list of cards, or as pages flipped one at a time. The choice
 * is the explicit NGL toggle of [NglExperiment].
 */
class DisplayModeSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(ListPreference(context).apply {
            key = KEY
            // With persistence off, the ListPreference does not write its value to shared
            // preferences, and setNglToggle is the only store.
            isPersistent = false
            setTitle(R.string.display_mode_title)
            entries = arrayOf(context.getString(R.string.display_mode_list), context.getString(R.string.display_mode_flip))
            entryValues = arrayOf(VALUE_LIST, VALUE_FLIP)
            value = if (NglExperiment.isNglEnabled()) VALUE_LIST else VALUE_FLIP
            summary = getSummary()
            isIconSpaceReserved = false
            // "list" maps to true and "flip" to false. Returning true lets the list show the new
            // choice.
            setOnPreferenceChangeListener { preference, newValue ->
                NglExperiment.setNglToggle(newValue == VALUE_LIST)
                preference.summary = getSummary()
                true
            }
        })
        preferenceScreen = screen
    }

    companion object {
        private const val KEY = "display_mode"
        private const val VALUE_LIST = "list"
        private const val VALUE_FLIP = "flip"

        /** The label of the current display mode. */
        @JvmStatic
        fun getSummary(): String = FlipboardManager.instance.resources.getString(
            if (NglExperiment.isNglEnabled()) R.string.display_mode_list else R.string.display_mode_flip
        )
    }
}
