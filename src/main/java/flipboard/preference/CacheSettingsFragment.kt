package flipboard.preference

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.util.ViewUtil
import res.StringRes
import ads.nativead.setTitleFromResource

class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Supported cache storage locations.
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.cache_location_external),
        INTERNAL_STORAGE("internal", StringRes.cache_location_internal)
    }

    /**
     * Supported cache size limits.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    /**
     * Shows a confirm dialog to ask user to confirm clearing down cache.
     *
     * @param parentScreen the clear cache preference.
     * @param clickedItem the clicked item.
     * @return always true, the click is handled.
     */
    private fun showClearCacheConfirm(parentScreen: Preference,
                                      clickedItem: Preference): Boolean {
        MaterialAlertDialogBuilder(parentScreen.context).setTitleFromResource(
            StringRes.clear_cache)
            .setMessage(StringRes.clear_cache_message)
            .setPositiveButton(StringRes.clear_cache_confirm) { dialog, which -> clearCacheAndNotify(parentScreen, dialog, which) }
            .setNegativeButton(StringRes.cancel, null)
            .show()

        return true
    }

    /**
     * Clears down the app cache and shows a toast.
     *
     * @param parentScreen the clear cache preference.
     * @param dialog the confirm dialog.
     * @param which which option is clicked on the dialog.
     */
    private fun clearCacheAndNotify(parentScreen: Preference, dialog: DialogInterface, which: Int) {
        ViewUtil.clearCache()
        Toast.makeText(parentScreen.context, StringRes.cache_cleared, Toast.LENGTH_SHORT).show()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name must be set before any preference is created, so the preferences are bound
        // to it.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        // Set up the parent screen itself.
        val parentScreen = preferenceManager.createPreferenceScreen(requireContext())

        // Configure cache location selection.
        val locationPref = ListPreference(requireContext())
        locationPref.key = CACHE_LOCATION_KEY
        val cacheTitleResId = StringRes.cache_location
        locationPref.setTitle(cacheTitleResId)
        locationPref.setDialogTitle(cacheTitleResId)
        // entries and entryValues both follow the enum's order, so index i of each refers to the
        // same location.
        locationPref.entries = CacheLocation.values()
            .map { getString(it.displayNameResId) }
            .toTypedArray()
        locationPref.entryValues = CacheLocation.values().map { it.location }.toTypedArray()
        locationPref.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        locationPref.setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
        // The selection is saved under CACHE_LOCATION_KEY, where getCacheLocation reads it.
        locationPref.isPersistent = true
        parentScreen.addPreference(locationPref)

        // Configure cache size selection.
        val sizePref = ListPreference(requireContext())
        sizePref.key = CACHE_SIZE_KEY
        val cacheSizeTitle = StringRes.cache_size
        sizePref.setTitle(cacheSizeTitle)
        sizePref.setDialogTitle(cacheSizeTitle)
        sizePref.entries = CacheSize.values().map { it.displayName }.toTypedArray()
        // Shown and stored values are the same string, e.g. "128MB" for MB_128.
        sizePref.entryValues = sizePref.entries
        sizePref.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        // The default must equal one of the entry values for it to be selected.
        sizePref.setDefaultValue(CacheSize.MB_128.displayName)
        sizePref.isPersistent = true
        parentScreen.addPreference(sizePref)

        val clearCachePref = Preference(requireContext())
        clearCachePref.setTitle(StringRes.clear_cache)
        clearCachePref.setOnPreferenceClickListener { item -> showClearCacheConfirm(clearCachePref, item) }
        clearCachePref.isPersistent = false
        parentScreen.addPreference(clearCachePref)

        // Assigned only after all children have been added.
        preferenceScreen = parentScreen
    }

    /**
     * Preference reader for app-wide cache settings.
     */
    companion object {
        private const val CACHE_LOCATION_KEY = "cache_location"
        private const val CACHE_SIZE_KEY = "cache_size"

        /**
         * Returns the currently selected cache location.
         */
        fun getCacheLocation(): CacheLocation {
            // A missing or unknown value falls back to EXTERNAL_STORAGE.
            val locationValue = PreferenceStore.main().getString(
                CACHE_LOCATION_KEY, CacheLocation.EXTERNAL_STORAGE.location)
            return CacheLocation.values().firstOrNull {
                it.location == locationValue
            } ?: CacheLocation.EXTERNAL_STORAGE
        }

        /**
         * Returns the currently selected cache size limit.
         */
        fun getCacheSize(): CacheSize {
            // A missing or unknown value falls back to MB_128.
            val sizeValue = PreferenceStore.main().getString(
                CACHE_SIZE_KEY, CacheSize.MB_128.displayName)
            return CacheSize.values().firstOrNull {
                it.displayName == sizeValue
            } ?: CacheSize.MB_128
        }

        /**
         * Returns a summary string for the current cache settings: the location name and the size.
         */
        fun getCacheSummary(): String {
            // With defaults this gives the localized external-storage name followed by ", 128MB".
            val context = FlipboardManager.instance.appContext
            val locationString = context.getString(getCacheLocation().displayNameResId)
            return "$locationString, ${getCacheSize().displayName}"
        }
    }
}
