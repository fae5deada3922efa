package app.debug

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.g_2
import flipboard.service.AdOverrides
import flipboard.service.GamOverrides

/**
 * Debug screen for Flint ad overrides and GAM settings. Each override row shows the current value,
 * or "(No override)" when none is set.
 */
class FlintDebugFragment: g_2() {
    override fun Y3(savedInstanceState: Bundle?, rootKey: String?) {
        T3().r("flipboard_settings")
        val prefScreen = T3().a(c1())

        addFlintCategory(prefScreen)
        addGamCategory(prefScreen)

        g4(prefScreen)
    }

    private fun addFlintCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(c1()).apply {
            M0("Flint")
            y0(false)
        }
        screen.T0(category)
        category.T0(Preference(c1()).apply {
            M0("Ad override")
            J0(readAdOverride())
            E0 { onAdOverrideClick(this, it) }
            y0(false)
        })
        category.T0(Preference(c1()).apply {
            M0("Order override")
            J0(readOrderOverride())
            E0 { onOrderOverrideClick(this, it) }
            y0(false)
        })
    }

    private fun addGamCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(c1()).apply {
            M0("GAM")
            y0(false)
        }
        screen.T0(category)
        category.T0(CheckBoxPreference(c1()).apply {
            A0("pref_key_enable_dfp_direct_request")
            M0("Enable GAM direct request")
            r0(false)
            y0(false)
        })
        category.T0(CheckBoxPreference(c1()).apply {
            A0("pref_key_enable_dfp_debug_menu_in_toolbar")
            M0("Enable GAM debug menu in Toolbar overflow")
            H0(false)
            r0(false)
            D0 { preference, newValue -> onDebugMenuToggled(this, preference, newValue) }
            y0(false)
        })
        category.T0(Preference(c1()).apply {
            M0("GAM Ad Unit ID Override")
            J0(readGamAdUnit())
            E0 { onGamAdUnitClick(this, it) }
            y0(false)
        })
        category.T0(Preference(c1()).apply {
            M0("Pre-roll Ad Unit ID Override")
            J0(readPreRollAdUnit())
            E0 { onPreRollOverrideClick(this, it) }
            y0(false)
        })
    }

    companion object {
        /**
         * A null from AdOverrides means no override is set, so the fixed placeholder text is shown
         * instead.
         */
        private fun readAdOverride() = AdOverrides.getAdOverride() ?: "(No override)"

        private fun onAdOverrideClick(item: Preference, it: Preference): Boolean {
            // The callback re-reads the stored override rather than taking a value from the
            // dialog. The row therefore shows whatever AdOverrides holds afterwards, or the
            // placeholder if that is null.
            AdOverrides.showAdOverrideDialog(item.n()) { item.J0(readAdOverride()) }
            return true
        }

        private fun readOrderOverride() = AdOverrides.getOrderOverride() ?: "(No override)"

        private fun onOrderOverrideClick(item: Preference, it: Preference): Boolean {
            AdOverrides.showOrderOverrideDialog(item.n()) { item.J0(readOrderOverride()) }
            return true
        }

        private fun readGamAdUnit() = GamOverrides.getGamAdUnitOverride() ?: "(No override)"

        private fun onGamAdUnitClick(item: Preference, it: Preference): Boolean {
            // This follows the Flint rows: it re-reads GamOverrides after the dialog's callback
            // and falls back to the placeholder on null.
            GamOverrides.showGamAdUnitDialog(item.n()) { item.J0(readGamAdUnit()) }
            return true
        }

        private fun readPreRollAdUnit() = GamOverrides.getPreRollAdUnitOverride() ?: "(No override)"

        @Suppress("UNUSED_PARAMETER")
        private fun onPreRollOverrideClick(item: Preference, it: Preference): Boolean {
            GamOverrides.showPreRollDialog(item.n()) { item.J0(readPreRollAdUnit()) }
            return true
        }

        private fun onDebugMenuToggled(item: CheckBoxPreference, it: Preference, newValue: Any?): Boolean {
            // newValue is untyped. Only a Boolean true reads as "enabled"; null or any other value
            // gives "disabled".
            AppRestarter.showRestartDialog(item.n(), "GAM debug menu " + if (newValue == true) "enabled" else "disabled")
            return true
        }
    }
}
