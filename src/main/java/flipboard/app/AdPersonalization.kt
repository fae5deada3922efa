package flipboard.app

/** Whether ad requests must ask for non-personalised ads (the "npa" signal). */
object AdPersonalization {

    /**
     * "1" when ads must not be personalised: GDPR applies without the user's consent (or before a
     * decision), or the user opted out of sale under CCPA. Null when personalised ads are allowed.
     */
    @JvmStatic
    fun npaSignal(): String? {
        val optedOutOfSale = UsPrivacy.usPrivacyString()?.getOrNull(2) == 'Y'
        return if (!GdprConsent.allowsPersonalizedAds() || optedOutOfSale) "1" else null
    }
}
