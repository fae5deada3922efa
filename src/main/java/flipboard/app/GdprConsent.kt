package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager
import reactive.EventSubject
import java.util.concurrent.TimeUnit

/**
 * GDPR consent for personalised ads. It applies in the EEA, the UK and Switzerland (or as forced
 * by internal tools); there ads wait until the user has decided in the consent prompt, and a
 * decision is asked for again after [DECISION_LIFETIME_MS].
 */
object GdprConsent {

    private val DECISION_LIFETIME_MS = TimeUnit.DAYS.toMillis(390)

    /** Posts the consent value ("personalized" or "non_personalized") each time the user decides. */
    @JvmField
    val consentBus = EventSubject<String>()

    private val context: Context
        get() = FlipboardManager.instance.appContext

    @JvmStatic
    fun applies(): Boolean = when (Selectable.gdprOverride(context)) {
        Selectable.Override.FORCE_ENABLE -> true
        Selectable.Override.FORCE_DISABLE -> false
        Selectable.Override.NO_OVERRIDE -> ConsentSettings.isInGdprRegion(context)
    }

    /** True while GDPR applies and the user has not decided yet. */
    @JvmStatic
    fun isPending(): Boolean = applies() && !hasDecided()

    @JvmStatic
    fun hasDecided(): Boolean = ConsentSettings.settings(context).contains(ConsentSettings.KEY_GDPR_PERSONALIZED_ADS)

    /** True once a decision is older than its lifetime. */
    @JvmStatic
    fun isDecisionExpired(): Boolean {
        val time = ConsentSettings.settings(context).getLong(ConsentSettings.KEY_GDPR_DECISION_TIME, 0L)
        return hasDecided() && System.currentTimeMillis() - time > DECISION_LIFETIME_MS
    }

    /** Whether ads may be personalised: always outside GDPR, else only with the user's consent. */
    @JvmStatic
    fun allowsPersonalizedAds(): Boolean =
        !applies() || ConsentSettings.settings(context).getBoolean(ConsentSettings.KEY_GDPR_PERSONALIZED_ADS, false)

    @JvmStatic
    fun recordDecision(personalizedAds: Boolean) {
        ConsentSettings.settings(context).edit()
            .putBoolean(ConsentSettings.KEY_GDPR_PERSONALIZED_ADS, personalizedAds)
            .putLong(ConsentSettings.KEY_GDPR_DECISION_TIME, System.currentTimeMillis())
            .apply()
        ConsentSettings.iabPreferences(context).edit().putInt(ConsentSettings.IAB_GDPR_APPLIES, 1).apply()
        consentBus.post(if (personalizedAds) "personalized" else "non_personalized")
    }
}
