package helpers

import flipboard.service.FlipboardManager

/** Onboarding steps that follow a sign-in made while setting the app up. */
object OnboardingHelper {

    /**
     * An existing account brings its own home content, so first launch ends with the sign-in.
     * A new account goes on with the topic picks of first launch.
     */
    @JvmStatic
    fun onUserSignedIn(isExistingUser: Boolean) {
        val manager = FlipboardManager.instance
        if (isExistingUser && manager.isFirstLaunch()) {
            manager.setFirstLaunchDone()
        }
    }
}
