/*
 * Builds a debug preference screen with a Flint category of ad overrides and a GAM category. The
 * two checkboxes persist booleans under their own keys in "flipboard_settings". The four plain
 * entries have no key. Each one shows its current value from AdOverrides or GamOverrides as its
 * summary and opens that object's dialog when tapped. The lambda passed to the dialog re-reads the
 * value to refresh the summary. Toggling the GAM debug-menu checkbox offers an app restart.
 */
package app.debug

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.AdOverrides
import flipboard.service.GamOverrides

class FlintDebugFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val prefScreen = preferenceManager.createPreferenceScreen(requireContext())

        // Categories appear in the order they are added, so Flint sits above GAM.
        addFlintCategory(prefScreen)
        addGamCategory(prefScreen)

        preferenceScreen = prefScreen
    }

    private fun addFlintCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            setTitle("Flint")
            setIconSpaceReserved(false)
        }
        // The category is attached to the screen before any child is added, so each child joins a
        // hierarchy that already has the screen's preference manager.
        screen.addPreference(category)
        category.addPreference(Preference(requireContext()).apply {
            setTitle("Ad override")
            // The summary is read once here; afterwards, only the dialog callback updates it.
            setSummary(readAdOverride())
            // Both arguments are the same preference: the one being built and the one the click
            // reports.
            setOnPreferenceClickListener { onAdOverrideClick(this, it) }
            setIconSpaceReserved(false)
        })
        category.addPreference(Preference(requireContext()).apply {
            setTitle("Order override")
            setSummary(readOrderOverride())
            setOnPreferenceClickListener { onOrderOverrideClick(this, it) }
            setIconSpaceReserved(false)
        })
    }

    private fun addGamCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            setTitle("GAM")
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)
        category.addPreference(CheckBoxPreference(requireContext()).apply {
            // No change listener is set, so toggling this box saves its value without offering a
            // restart.
            setKey("pref_key_enable_dfp_direct_request")
            setTitle("Enable GAM direct request")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })
        category.addPreference(CheckBoxPreference(requireContext()).apply {
            setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
            setTitle("Enable GAM debug menu in Toolbar overflow")
            // This lets the long title wrap instead of being cut off on one line.
            setSingleLineTitle(false)
            setDefaultValue(false)
            setOnPreferenceChangeListener { preference, newValue -> onDebugMenuToggled(this, preference, newValue) }
            setIconSpaceReserved(false)
        })
        category.addPreference(Preference(requireContext()).apply {
            setTitle("GAM Ad Unit ID Override")
            setSummary(readGamAdUnit())
            setOnPreferenceClickListener { onGamAdUnitClick(this, it) }
            setIconSpaceReserved(false)
        })
        category.addPreference(Preference(requireContext()).apply {
            setTitle("Pre-roll Ad Unit ID Override")
            setSummary(readPreRollAdUnit())
            setOnPreferenceClickListener { onPreRollOverrideClick(this, it) }
            setIconSpaceReserved(false)
        })
    }

    companion object {
        /**
         * A null override is shown as the placeholder text, so an empty summary never appears.
         */
        private fun readAdOverride() = AdOverrides.getAdOverride() ?: "(No override)"

        private fun onAdOverrideClick(item: Preference, it: Preference): Boolean {
            // The lambda re-reads the override rather than taking a value from the dialog, so the
            // summary matches whatever AdOverrides now returns.
            AdOverrides.showAdOverrideDialog(item.context) { item.setSummary(readAdOverride()) }
            return true
        }

        private fun readOrderOverride() = AdOverrides.getOrderOverride() ?: "(No override)"

        private fun onOrderOverrideClick(item: Preference, it: Preference): Boolean {
            AdOverrides.showOrderOverrideDialog(item.context) { item.setSummary(readOrderOverride()) }
            return true
        }

        /**
         * As with the Flint overrides, null from GamOverrides means no ad unit override is set.
         */
        private fun readGamAdUnit() = GamOverrides.getGamAdUnitOverride() ?: "(No override)"

        private fun onGamAdUnitClick(item: Preference, it: Preference): Boolean {
            GamOverrides.showGamAdUnitDialog(item.context) { item.setSummary(readGamAdUnit()) }
            return true
        }

        private fun readPreRollAdUnit() = GamOverrides.getPreRollAdUnitOverride() ?: "(No override)"

        @Suppress("UNUSED_PARAMETER")
        private fun onPreRollOverrideClick(item: Preference, it: Preference): Boolean {
            // The refresh follows the same pattern as the other three override entries, but reads
            // the pre-roll override.
            GamOverrides.showPreRollDialog(item.context) { item.setSummary(readPreRollAdUnit()) }
            return true
        }

        private fun onDebugMenuToggled(item: CheckBoxPreference, it: Preference, newValue: Any?): Boolean {
            // newValue is the state the checkbox is switching to, so checking the box gives the
            // title "GAM debug menu enabled". Returning true saves the new state before the
            // restart can be chosen.
            AppRestarter.showRestartDialog(item.context, "GAM debug menu " + if (newValue == true) "enabled" else "disabled")
            return true
        }
    }
}
