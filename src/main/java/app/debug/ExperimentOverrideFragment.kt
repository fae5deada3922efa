/*
 * Builds a debug preference screen where four experiment treatments can be overridden by picking
 * from a list. Two lists take their labels and values from an experiment's overrideLabelMap, and
 * the other two use literal arrays. A change to the NGL list logs the user out and then offers a
 * restart. A change to the FTV list only offers a restart, and the remaining two lists save their
 * choice with no listener.
 */
package app.debug

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.experiments2.FtvHomeExperiment
import app.experiments2.NglExperiment
import flipboard.service.FlipboardManager

/**
 * Debug screen of experiment treatment overrides. Each list passes "0" to setDefaultValue, and "0" is the value
 * paired with "No Override" wherever the arrays are written out.
 */
class ExperimentOverrideFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This is set before any preference is created, so every keyed list here reads and writes
        // the "flipboard_settings" file rather than the default preferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val prefScreen = preferenceManager.createPreferenceScreen(requireContext())
        ListPreference(requireContext()).apply {
            setKey("pref_key_ngl_experiment_725_override")
            setTitle("Override NGL Experiment Treatment (725)")
            // The summary shows the label of the stored value, so the screen displays the active
            // override without opening the dialog.
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override NGL Experiment Treatment (725)")
            val overrideLabels = NglExperiment.overrideLabelMap
            // Entries and entry values are paired by index, so both arrays come from the same map
            // to keep each label aligned with its key.
            setEntries(overrideLabels.values.toTypedArray())
            setEntryValues(overrideLabels.keys.toTypedArray())
            setDefaultValue("0")
            // Returning true from the listener lets the value be saved right away, so it is
            // already stored by the time the user taps the restart button.
            setOnPreferenceChangeListener { preference, newValue -> onNglOverrideChanged(this, preference, newValue) }
            setIconSpaceReserved(false)
            prefScreen.addPreference(this)
        }

        ListPreference(requireContext()).apply {
            setKey("pref_key_ftv_home_replace_experiment_override")
            setTitle("Override FTV Home Replace Experiment Treatment (689)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override FTV Home Replace Experiment Treatment (689)")
            val overrideLabels = FtvHomeExperiment.overrideLabelMap
            setEntries(overrideLabels.values.toTypedArray())
            setEntryValues(overrideLabels.keys.toTypedArray())
            setDefaultValue("0")
            setOnPreferenceChangeListener { l, n -> onFtvOverrideChanged(this, l, n) }
            setIconSpaceReserved(false)
            prefScreen.addPreference(this)
        }

        ListPreference(requireContext()).apply {
            setKey("pref_key_prompt_add_local_to_home")
            setTitle("Override prompting to add local topics to home (707)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override prompting to add local topics to home (707)")
            setEntries(arrayOf("No Override", "Control", "Prompt to add local topics to home"))
            // Values are matched to labels by position, so "Prompt to add local topics to home"
            // stores "3" and no label stores "2".
            setEntryValues(arrayOf("0", "1", "3"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
            prefScreen.addPreference(this)
        }

        ListPreference(requireContext()).apply {
            setKey("pref_key_ad_pacing_override")
            setTitle("Override Ad Pacing Experiment (709)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override Ad Pacing Experiment (709)")
            setEntries(arrayOf("No Override", "Control", "[1,4]", "[1,6]", "[2,5]"))
            // For example, choosing "[2,5]" (index 4) stores "5", and "Control" stores "1".
            setEntryValues(arrayOf("0", "1", "3", "4", "5"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
            prefScreen.addPreference(this)
        }

        // The screen is assigned only after all four lists are added to it.
        preferenceScreen = prefScreen
    }

    private fun onNglOverrideChanged(listPreference: ListPreference, preference: Preference, value: Any?): Boolean {
        // The logout runs as soon as the value changes, before the dialog is answered, so pressing
        // Cancel still leaves the user logged out.
        FlipboardManager.instance.logout(activity)
        // Only the list's context is used; the preference and value arguments are ignored.
        AppRestarter.showRestartDialog(listPreference.context, "Experiment treatment override changed")
        return true
    }

    private fun onFtvOverrideChanged(listPreference: ListPreference, preference: Preference, value: Any?): Boolean {
        // Unlike the NGL override, this change does not log the user out first.
        AppRestarter.showRestartDialog(listPreference.context, "Experiment treatment override changed")
        return true
    }
}
