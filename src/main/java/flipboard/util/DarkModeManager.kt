package flipboard.util

import androidx.appcompat.app.AppCompatDelegate
import flipboard.app.R
import flipboard.service.PreferenceStore

/** The app's light/dark theme choice (Settings > Theme). */
object DarkModeManager {

    private const val KEY_MODE = "pref_key_day_night_mode"

    enum class Mode(val nightMode: Int, val displayNameResId: Int, val requiresApi29: Boolean) {
        LIGHT(AppCompatDelegate.MODE_NIGHT_NO, R.string.dark_mode_light, false),
        DARK(AppCompatDelegate.MODE_NIGHT_YES, R.string.dark_mode_dark, false),
        /** Follows the system's dark theme switch, which exists from Android 10. */
        SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.dark_mode_system, true),
        /** Dark while battery saver is on; for devices before Android 10. */
        BATTERY_SAVER(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, R.string.dark_mode_battery_saver, false)
    }

    /** The chosen mode; light until the user picks one. */
    @JvmStatic
    fun getMode(): Mode {
        val name = PreferenceStore.main().getString(KEY_MODE, null)
        return Mode.values().firstOrNull { it.name == name } ?: Mode.LIGHT
    }

    /** Saves [mode] and applies it to every screen. */
    @JvmStatic
    fun setMode(mode: Mode) {
        PreferenceStore.main().edit().putString(KEY_MODE, mode.name).apply()
        AppCompatDelegate.setDefaultNightMode(mode.nightMode)
    }

    /** The mode in effect (shown as the Theme summary). */
    @JvmStatic
    val currentTheme: Mode
        get() = getMode()

    /** Applies the saved mode; the app calls it at start-up. */
    @JvmStatic
    fun applySavedMode() {
        AppCompatDelegate.setDefaultNightMode(getMode().nightMode)
    }
}
