package layout

import flipboard.service.PreferenceStore

/** Layout choices of the user kept in the main preferences. */
object LayoutPreferences {

    /** A switch stored under [key]. */
    class Switch(private val key: String) {
        fun isEnabled(): Boolean = PreferenceStore.main().getBoolean(key, false)

        fun setEnabled(enabled: Boolean) {
            PreferenceStore.main().edit().putBoolean(key, enabled).apply()
        }
    }

    /** The tablet layout on a phone (a large-screen layout on a big phone). */
    @JvmField
    val tabletLayout = Switch("pref_key_tablet_layout")
}
