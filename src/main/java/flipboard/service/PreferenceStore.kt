package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's SharedPreferences. [main] is "flipboard_settings", the file the settings screens
 * write to; [secondary] holds per-user choices and is cleared when the user logs out.
 */
object PreferenceStore {

    const val MAIN_FILE = "flipboard_settings"
    private const val SECONDARY_FILE = "flipboard_user_prefs"

    private val context: Context
        get() = FlipboardManager.instance.appContext

    @JvmStatic
    fun main(): SharedPreferences = context.getSharedPreferences(MAIN_FILE, Context.MODE_PRIVATE)

    @JvmStatic
    fun secondary(): SharedPreferences = context.getSharedPreferences(SECONDARY_FILE, Context.MODE_PRIVATE)
}

typealias Prefs = PreferenceStore

typealias SharedPrefs = PreferenceStore
