package fj

import flipboard.service.FlipboardManager

/** Steps of onboarding the user has done, kept across restarts. */
object FirstLaunchFlags {

    private const val KEY_TOPICS_PICKED = "first_launch_topics_picked"

    @JvmStatic
    fun setTopicsPicked(picked: Boolean) {
        FlipboardManager.instance.prefs.edit().putBoolean(KEY_TOPICS_PICKED, picked).apply()
    }
}
