package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager
import reactive.EventSubject

/**
 * CCPA (US privacy) consent. Its state is the IAB US privacy string: version 1, notice given,
 * opted out of sale, covered by the LSPA. It is worked out once per process, on first use, and
 * then posted on [consentBus]; ads wait while it is pending.
 */
object CcpaConsent {

    /** Posts the US privacy string once the state is known. */
    @JvmField
    val consentBus = EventSubject<String>()

    @Volatile
    private var resolvedString: String? = null

    @Volatile
    private var resolved = false

    private val context: Context
        get() = FlipboardManager.instance.appContext

    @JvmStatic
    fun applies(): Boolean = when (ConsentSettings.ccpaOverride(context)) {
        ConsentSettings.Override.FORCE_ENABLE -> true
        ConsentSettings.Override.FORCE_DISABLE -> false
        ConsentSettings.Override.NO_OVERRIDE -> ConsentSettings.isInCcpaRegion(context)
    }

    @JvmStatic
    fun isPending(): Boolean {
        resolve()
        return !resolved
    }

    /** The US privacy string, or null where CCPA does not apply. */
    @JvmStatic
    fun usPrivacyString(): String? {
        resolve()
        return resolvedString
    }

    @Synchronized
    private fun resolve() {
        if (resolved) return
        val iab = ConsentSettings.iabPreferences(context)
        val value = if (applies()) {
            // A string already written by a consent platform wins over the app's own record.
            iab.getString(ConsentSettings.IAB_US_PRIVACY, null) ?: run {
                val optedOut = ConsentSettings.settings(context).getBoolean(ConsentSettings.KEY_CCPA_OPTED_OUT, false)
                "1Y" + (if (optedOut) "Y" else "N") + "N"
            }
        } else {
            null
        }
        if (value != null) {
            iab.edit().putString(ConsentSettings.IAB_US_PRIVACY, value).apply()
        }
        resolvedString = value
        resolved = true
        consentBus.post(value ?: "1---")
    }
}
