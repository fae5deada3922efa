/*
 * Builds the ads debug settings in code: two switches and a link to FlintDebugFragment. Their
 * values are stored in the preferences file named by AdActions.
 */
package app.debug

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.feed.ui.AdActions

/**
 * Debug screen for ads: shows dropped brand-safety ads in the feed, and leads to the Flint and
 * GAM overrides.
 */
class AdsDebugFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created so the switches read and write the
        // AdActions.DEBUG_PREFS file instead of the app's default preferences.
        preferenceManager.sharedPreferencesName = AdActions.DEBUG_PREFS
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(SwitchPreferenceCompat(context).apply {
            key = AdActions.PREF_SHOW_INSPECTOR
            title = "Show ad inspector"
            summary = "Explain in the feed why an ad was placed or dropped"
            // A switch that has never been touched counts as off, so ads behave normally until
            // someone turns it on.
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        screen.addPreference(SwitchPreferenceCompat(context).apply {
            key = AdActions.PREF_DISABLE_BRAND_SAFETY
            title = "Disable brand safety"
            summary = "Place ads without checking the items around them"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            title = "Flint & GAM overrides"
            // Tapping opens FlintDebugFragment by class name through the host activity's
            // preference-fragment navigation.
            fragment = FlintDebugFragment::class.java.name
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }
}
