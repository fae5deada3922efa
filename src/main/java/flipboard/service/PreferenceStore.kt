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

    @JvmStatic
    fun get(): SharedPreferences = main()

    @JvmStatic
    fun prefs(): SharedPreferences = main()

    @JvmStatic
    fun getPrefs(): SharedPreferences = main()

    @JvmStatic
    fun getMainPrefs(): SharedPreferences = main()

    @JvmStatic
    fun getPreferences(): SharedPreferences = main()

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = main()

    @JvmStatic
    fun sharedPreferences(): SharedPreferences = main()

    @JvmStatic
    fun getSharedPrefs(): SharedPreferences = secondary()

    @JvmStatic
    fun getSecondaryPrefs(): SharedPreferences = secondary()

    /** The debug override of the GAM ad unit id, or null when none is set. */
    @JvmStatic
    fun getDfpUnitOverride(): String? = GamOverrides.getGamAdUnitOverride()

    /** The debug override of the FLCPM targeting value, or null when none is set. */
    @JvmStatic
    fun getFlcpmOverride(): String? = GamOverrides.flcpmOverride()
}

typealias Prefs = PreferenceStore

typealias SharedPrefs = PreferenceStore
