/*
 * Stores the onboarding state as an integer in the app preferences, defaulting to 1.
 */
package ads.nativead

import flipboard.service.FlipboardManager

object OnboardingPrefs {
    private const val PREF_KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    /**
     * A missing value reads as 1. A stored value of -1 or lower is rewritten to 1 and returned as
     * 1.
     */
    val onboardingState: Int
        get() {
            var state = getIntPref(PREF_KEY_ONBOARDING_STATE, 1)
            if (state <= -1) {
                putIntPref(PREF_KEY_ONBOARDING_STATE, 1)
                state = 1
            }
            return state
        }

    private fun getIntPref(key: String, defaultValue: Int): Int {
        return FlipboardManager.instance.prefs.getInt(key, defaultValue)
    }

    fun setOnboardingState(onboardingState: Int) {
        putIntPref(PREF_KEY_ONBOARDING_STATE, onboardingState)
    }

    private fun putIntPref(key: String, value: Int) {
        FlipboardManager.instance.prefs.edit().putInt(key, value).apply()
    }

}
