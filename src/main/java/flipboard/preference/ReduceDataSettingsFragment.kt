/*
 * Builds a one-item settings screen for the mobile data mode, whose labels and stored values both
 * come from MODES in the same order. The preference does not store itself. Its change listener
 * writes the chosen value into FlipboardManager's prefs under MOBILE_DATA_KEY, and currentMode
 * reads it back from there for the shown value and the summary.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager

/**
 * "Reduce data usage": how much the app fetches on a metered network — everything, less (smaller
 * images, no prefetch), or nothing until wifi. Stored in the main preferences under
 * [NetworkManager.MOBILE_DATA_KEY].
 */
class ReduceDataSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(ListPreference(context).apply {
            key = NetworkManager.MOBILE_DATA_KEY
            // Off so the value is saved only by the listener into the app's main prefs, not into
            // the preference manager's own store.
            isPersistent = false
            setTitle(R.string.reduce_data_title)
            entries = MODES.map { context.getString(it.second) }.toTypedArray()
            entryValues = MODES.map { it.first }.toTypedArray()
            value = currentMode()
            summary = getSummary()
            isIconSpaceReserved = false
            setOnPreferenceChangeListener { preference, newValue ->
                FlipboardManager.instance.prefs.edit().putString(NetworkManager.MOBILE_DATA_KEY, newValue as String).apply()
                preference.summary = getSummary()
                true
            }
        })
        preferenceScreen = screen
    }

    companion object {
        /**
         * Pairs of stored value and label resource, listed in the order they are shown.
         */
        private val MODES = listOf(
            NetworkManager.MOBILE_DATA_ENABLED to R.string.reduce_data_enabled,
            NetworkManager.MOBILE_DATA_REDUCED to R.string.reduce_data_reduced,
            NetworkManager.MOBILE_DATA_WIFI_ONLY to R.string.reduce_data_wifi_only,
        )

        /**
         * Falls back to the enabled mode when nothing is stored, and through the elvis when
         * getString returns null.
         */
        private fun currentMode(): String =
            FlipboardManager.instance.prefs.getString(NetworkManager.MOBILE_DATA_KEY, NetworkManager.MOBILE_DATA_ENABLED)
                ?: NetworkManager.MOBILE_DATA_ENABLED

        /** The label of the chosen mobile data mode. */
        @JvmStatic
        fun getSummary(): String {
            val mode = currentMode()
            // A stored value that matches no mode, such as "x", shows the enabled label.
            val label = MODES.firstOrNull { it.first == mode }?.second ?: R.string.reduce_data_enabled
            return FlipboardManager.instance.resources.getString(label)
        }
    }
}
