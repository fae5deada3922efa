package app.debug

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.g_2
import app.experiments2.FtvHomeExperiment
import app.experiments2.NglExperiment
import flipboard.service.FlipboardManager

/**
 * Debug screen of experiment treatment overrides. Each list passes "0" to r0, and "0" is the value
 * paired with "No Override" wherever the arrays are written out.
 */
class ExperimentOverrideFragment : g_2() {
    override fun Y3(savedInstanceState: Bundle?, rootKey: String?) {
        T3().r("flipboard_settings")
        val prefScreen = T3().a(c1())
        ListPreference(c1()).apply {
            A0("pref_key_ngl_experiment_725_override")
            M0("Override NGL Experiment Treatment (725)")
            K0(ListPreference.a_2.b())
            a1("Override NGL Experiment Treatment (725)")
            // Labels and values come from the same map. A map's values and keys iterate in the
            // same order, so label i stays paired with value i.
            val overrideLabels = NglExperiment.overrideLabels
            h1(overrideLabels.values.toTypedArray())
            i1(overrideLabels.keys.toTypedArray())
            r0("0")
            D0 { preference, newValue -> onNglOverrideChanged(this, preference, newValue) }
            y0(false)
            prefScreen.T0(this)
        }

        ListPreference(c1()).apply {
            A0("pref_key_ftv_home_replace_experiment_override")
            M0("Override FTV Home Replace Experiment Treatment (689)")
            K0(ListPreference.a_2.b())
            a1("Override FTV Home Replace Experiment Treatment (689)")
            val overrideLabels = FtvHomeExperiment.overrideLabels
            h1(overrideLabels.values.toTypedArray())
            i1(overrideLabels.keys.toTypedArray())
            r0("0")
            D0 { l, n -> onFtvOverrideChanged(this, l, n) }
            y0(false)
            prefScreen.T0(this)
        }

        ListPreference(c1()).apply {
            A0("pref_key_prompt_add_local_to_home")
            M0("Override prompting to add local topics to home (707)")
            K0(ListPreference.a_2.b())
            a1("Override prompting to add local topics to home (707)")
            // Labels and values pair by index, so both arrays must keep the same length and order.
            h1(arrayOf("No Override", "Control", "Prompt to add local topics to home"))
            i1(arrayOf("0", "1", "3"))
            r0("0")
            y0(false)
            prefScreen.T0(this)
        }

        ListPreference(c1()).apply {
            A0("pref_key_ad_pacing_override")
            M0("Override Ad Pacing Experiment (709)")
            K0(ListPreference.a_2.b())
            a1("Override Ad Pacing Experiment (709)")
            // These five labels pair by index with five values, so "[1,4]" is stored as "3" and
            // "[2,5]" as "5".
            h1(arrayOf("No Override", "Control", "[1,4]", "[1,6]", "[2,5]"))
            i1(arrayOf("0", "1", "3", "4", "5"))
            r0("0")
            y0(false)
            prefScreen.T0(this)
        }

        g4(prefScreen)
    }

    private fun onNglOverrideChanged(listPreference: ListPreference, preference: Preference, value: Any?): Boolean {
        // Logout runs before the dialog is shown, so it happens even if the user then cancels the
        // restart.
        FlipboardManager.instance.logoutSilently(w0())
        AppRestarter.showRestartDialog(listPreference.n(), "Experiment treatment override changed")
        return true
    }

    private fun onFtvOverrideChanged(listPreference: ListPreference, preference: Preference, value: Any?): Boolean {
        // Unlike the NGL handler, this one does not log out; it only offers the restart.
        AppRestarter.showRestartDialog(listPreference.n(), "Experiment treatment override changed")
        return true
    }
}
