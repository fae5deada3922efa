package flipboard.service

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.util.Locale

/**
 * The user's locale choices, kept in the main preferences: the content locale (which edition of
 * the content the server sends) and the UI locale. [USE_SYSTEM_DEFAULT] follows the device.
 */
object LocaleSettings {

    const val USE_SYSTEM_DEFAULT = "use_system_default"
    const val PREF_CONTENT_LOCALE = "content_guide_locale"
    const val PREF_UI_LOCALE = "ui_locale"

    /** Locales an internal user can pick as an override. */
    private val overrideChoices = listOf("en_US", "en_GB", "en_AU", "en_CA", "de_DE", "fr_FR", "es_ES", "it_IT", "ja_JP", "zh_CN", "pt_BR")

    @JvmStatic
    fun setContentLocale(locale: String) {
        PreferenceStore.main().edit().putString(PREF_CONTENT_LOCALE, locale).apply()
    }

    @JvmStatic
    fun setUiLocale(locale: String) {
        PreferenceStore.main().edit().putString(PREF_UI_LOCALE, locale).apply()
    }

    /** The content locale override, or null while the content follows the device. */
    @JvmStatic
    fun getLocaleOverride(): String? =
            PreferenceStore.main().getString(PREF_CONTENT_LOCALE, null)?.takeIf { it != USE_SYSTEM_DEFAULT }

    @JvmStatic
    fun getSystemLocaleName(): String = Locale.getDefault().toString()

    /** The content locale in effect, for example "en_US". */
    @JvmStatic
    fun currentLocale(): String = getLocaleOverride() ?: getSystemLocaleName()

    /** Lets the user pick a content locale override; [onChanged] runs after a pick. */
    @JvmStatic
    fun changeLocale(context: Context, onChanged: () -> Unit) {
        val names = listOf("${getSystemLocaleName()} (system)") + overrideChoices
        AlertDialog.Builder(context)
                .setTitle("Locale override")
                .setItems(names.toTypedArray()) { _, which ->
                    setContentLocale(if (which == 0) USE_SYSTEM_DEFAULT else overrideChoices[which - 1])
                    onChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
