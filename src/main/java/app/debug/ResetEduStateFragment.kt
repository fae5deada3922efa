/*
 * Builds a debug screen of four rows, each resetting one piece of stored education or hint state.
 * Three rows remove fixed keys from PreferenceStore.main(), and the NGL row resets state through
 * NglExperiment. The view-history and NGL resets confirm with a Snackbar when the fragment has a
 * view. The reader-view and paywall resets give no feedback. Every handler returns true.
 */
package app.debug

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import app.experiments2.NglExperiment
import flipboard.service.PreferenceStore

class ResetEduStateFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This reads the fragment's nullable context property for the screen and each row.
        val screen = preferenceManager.createPreferenceScreen(context)

        Preference(context).also { pref: Preference ->
            pref.title = "Reset Reader View Edu state"
            pref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { clearReaderViewEdu(it) }
            pref.isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        Preference(context).also { pref: Preference ->
            pref.title = "Reset NGL Edu state"
            pref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { clearNglEdu(this@ResetEduStateFragment, it) }
            pref.isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        Preference(context).also { pref: Preference ->
            pref.title = "Reset Paywall Indicator hint state"
            pref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { clearPaywallHint(it) }
            pref.isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        Preference(context).also { pref: Preference ->
            pref.title = "Reset View History EDU"
            pref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    clearViewHistoryEdu(
                        this@ResetEduStateFragment,
                        it
                    )
                }
            pref.isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        preferenceScreen = screen
    }

    companion object {
        private fun clearViewHistoryEdu(thisApply: ResetEduStateFragment, preference: Preference): Boolean {
            val prefs = PreferenceStore.main()
            // The edit extension from androidx.core applies asynchronously by default, so the
            // removal may not be on disk yet when the Snackbar appears.
            prefs.edit {
                // Both the general and the home variant of the view-history flag are removed
                // together.
                remove("view_history_edu_seen")
                remove("view_history_home_edu_seen")
            }
            // If the fragment has no view, the reset still happens but no Snackbar is shown.
            thisApply.view?.let {
                Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT)
                    .show()
            }
            return true
        }

        private fun clearReaderViewEdu(preference: Preference): Boolean {
            val prefs = PreferenceStore.main()
            prefs.edit {
                // Removing the key, rather than writing false, means the next reader falls back to
                // its own default.
                remove("reader_view_visited")
            }
            return true
        }

        private fun clearNglEdu(thisApply: ResetEduStateFragment, preference: Preference): Boolean {
            // The prompt-displayed flag is cleared, and the toggle is reset by passing null.
            NglExperiment.setEduPromptDisplayed(false)
            NglExperiment.setNglToggle(null)
            thisApply.view?.let {
                Snackbar.make(it, "NGL Edu state cleared!", Snackbar.LENGTH_SHORT)
                    .show()
            }
            return true
        }

        private fun clearPaywallHint(preference: Preference): Boolean {
            val prefs = PreferenceStore.main()
            prefs.edit {
                // This key is removed with no on-screen confirmation.
                remove("pref_key_auto_show_paywall_indicator_hint")
            }
            return true
        }
    }
}
