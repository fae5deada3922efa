/*
 * Builds a debug screen whose checkbox flags persist in the "flipboard_settings" shared
 * preferences file under fixed keys, each defaulting to false. A link row opens the "settings"
 * target through LinkOpener. Toggling snap-scrolling also prompts for an app restart. The
 * companion's public readers fetch two of those keys from PreferenceStore.main() with the same
 * false default.
 */
package app.debug

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.PreferenceStore
import flipboard.util.LinkOpener
import res.StringRes

class DebugSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.also {
            // The file name is set before any keyed preference is created, so the checkboxes below
            // read and write this file rather than the default one.
            it.sharedPreferencesName = "flipboard_settings"
        }
        val screen = preferenceManager.createPreferenceScreen(context)

        Preference(context).apply {
            setTitle(StringRes.open_link_title)
            onPreferenceClickListener =
                Preference.OnPreferenceClickListener { openSettingsLink(this, it) }
            isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        CheckBoxPreference(context).apply {
            key = "pref_key_allow_web_view_force_dark_mode"
            title = "Allow WebView force dark mode"
            // False is shown and assumed until the user first toggles the box, matching the
            // default used by the readers below.
            setDefaultValue(false)
            isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        CheckBoxPreference(context).apply {
            key = "pref_key_use_chrome_custom_tabs"
            title = "Use Chrome Custom Tabs"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        CheckBoxPreference(context).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        CheckBoxPreference(context).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { pref, newValue -> onSnapScrollingChanged(this, pref, newValue) }
            isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        preferenceScreen = screen
    }

    companion object {
        private fun openSettingsLink(thisApply: Preference, preference: Preference): Boolean {
            LinkOpener.open(thisApply.context, null, "settings")
            return true
        }

        private fun onSnapScrollingChanged(thisApply: CheckBoxPreference, preference: Preference, o: Any): Boolean {
            val context = thisApply.context
            // Only a Boolean true counts as enabled; anything else, including null, reads as
            // disabled.
            val current = o == true
            // For example, checking the box shows the text "NGL snap-scrolling enabled".
            AppRestarter.showRestartDialog(context, "NGL snap-scrolling ${if (current) "enabled" else "disabled"}")
            return true
        }

        fun isAlwaysAllowRotation(): Boolean {
            // This key must stay identical to the one given to the rotation checkbox above.
            return PreferenceStore.main().getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isNglSnapScrollingEnabled(): Boolean {
            // This key must stay identical to the one given to the snap-scrolling checkbox above.
            return PreferenceStore.main().getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }
    }
}
