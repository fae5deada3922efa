package flipboard.app

/** The US privacy (CCPA) string that ad requests forward as us_privacy; null where none applies. */
object UsPrivacy {

    @JvmStatic
    fun usPrivacyString(): String? = CcpaConsent.usPrivacyString()

    @JvmStatic
    fun getUsPrivacyString(): String? = CcpaConsent.usPrivacyString()
}

/** Same as [UsPrivacy]. */
typealias PrivacyConsent = UsPrivacy
