/*
 * Builds a screen of radio buttons, one per DarkModeManager.Mode entry, leaving out any mode that
 * requires API 29 when the device is older. The mode returned by DarkModeManager.getMode() starts
 * checked. A single captured variable tracks the checked button, and every click listener updates
 * it, unchecking the old button and storing the new mode.
 */
package app.debug

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import flipboard.util.DarkModeManager

class DarkModeSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This reads the fragment's nullable context property, because the non-null local context
        // is only declared on the next line.
        val screen = preferenceManager.createPreferenceScreen(context)
        val context = requireContext()
        var selectedPreference: Preference? = null
        val selectedValue = DarkModeManager.getMode()
        for (mode in DarkModeManager.Mode.entries) {
            // A mode that does not require API 29 is always offered. One that does is offered only
            // when SDK_INT is at least 29.
            if (!mode.requiresApi29 || Build.VERSION.SDK_INT >= 29) {
                val modePreference = RadioButtonPreference(context)
                modePreference.setTitle(mode.displayNameResId)
                modePreference.setChecked(mode == selectedValue)
                if (modePreference.isChecked) {
                    selectedPreference = modePreference
                }
                modePreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // selectedPreference is shared by every listener in this loop, so the fragment
                    // itself keeps exactly one button checked.
                    if (selectedPreference != modePreference) {
                        (selectedPreference as CheckBoxPreference?)?.setChecked(false)
                        selectedPreference = modePreference
                    }
                    DarkModeManager.let {
                        // The mode is written only when it differs, so clicking the already active
                        // mode changes nothing.
                        if (it.getMode() != mode) {
                            it.setMode(mode)
                        }
                    }
                    true
                }
                modePreference.isIconSpaceReserved = false
                screen.addPreference(modePreference)
            }
        }
        preferenceScreen = screen
    }
}
