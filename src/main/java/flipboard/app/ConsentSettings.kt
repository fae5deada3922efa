package flipboard.app

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import java.util.Locale

/**
 * Where the privacy consent state lives, and the internal-tools override of CCPA consent. The
 * overrides and the app's own consent records are kept in the settings file; the IAB strings that
 * ad SDKs read are kept in the default preferences, where the IAB specifications put them.
 */
object ConsentSettings {

    /**
     * Whether CCPA applies: as detected, or forced on or off by internal tools. Stored as the
     * ordinal in a string, so the order of the constants is fixed.
     */
    enum class Override(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }

    internal const val KEY_CCPA_OVERRIDE = "pref_key_override_enable_ccpa_consent"
    internal const val KEY_GDPR_OVERRIDE = "pref_key_override_enable_gdpr_consent"

    internal const val KEY_CCPA_OPTED_OUT = "consent_ccpa_opted_out"
    internal const val KEY_GDPR_PERSONALIZED_ADS = "consent_gdpr_personalized_ads"
    internal const val KEY_GDPR_DECISION_TIME = "consent_gdpr_decision_time"

    internal const val IAB_US_PRIVACY = "IABUSPrivacy_String"
    internal const val IAB_GDPR_APPLIES = "IABTCF_gdprApplies"

    private val EEA_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
    )

    internal fun settings(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    internal fun iabPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    internal fun ccpaOverride(context: Context): Override =
        Override.values().getOrElse(overrideOrdinal(context, KEY_CCPA_OVERRIDE)) { Override.NO_OVERRIDE }

    internal fun overrideOrdinal(context: Context, key: String): Int =
        settings(context).getString(key, null)?.toIntOrNull() ?: 0

    /** The user's country: the SIM's, then the network's, then the locale's. */
    internal fun country(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val country = telephony?.simCountryIso?.takeIf { it.isNotBlank() }
            ?: telephony?.networkCountryIso?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country
        return country.uppercase(Locale.US)
    }

    internal fun isInGdprRegion(context: Context): Boolean = country(context) in EEA_COUNTRIES

    internal fun isInCcpaRegion(context: Context): Boolean = country(context) == "US"

    /** Forgets the CCPA consent records, so the state is worked out again on the next start. */
    @JvmStatic
    fun clearConsent(context: Context) {
        settings(context).edit().remove(KEY_CCPA_OPTED_OUT).apply()
        iabPreferences(context).edit().remove(IAB_US_PRIVACY).apply()
    }

}

/** The internal-tools override of GDPR consent, and clearing the user's GDPR decision. */
object Selectable {

    /** Whether GDPR applies: as detected, or forced on or off. Stored as the ordinal in a string. */
    enum class Override(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }

    internal fun gdprOverride(context: Context): Override =
        Override.values().getOrElse(ConsentSettings.overrideOrdinal(context, ConsentSettings.KEY_GDPR_OVERRIDE)) { Override.NO_OVERRIDE }

    /** Forgets the GDPR decision, so the consent prompt is shown again. */
    @JvmStatic
    fun clearGdprConsent(context: Context) {
        ConsentSettings.settings(context).edit()
            .remove(ConsentSettings.KEY_GDPR_PERSONALIZED_ADS)
            .remove(ConsentSettings.KEY_GDPR_DECISION_TIME)
            .apply()
        ConsentSettings.iabPreferences(context).edit().remove(ConsentSettings.IAB_GDPR_APPLIES).apply()
    }
}
