/*
 * Reads boolean, long and string flags from Firebase Remote Config and uses a fixed default when a
 * key has no value. A key counts as missing when its string value is blank, and only then does the
 * typed getter get skipped. fetchRemoteConfig downloads new values, and they reach these getters
 * only after activate runs on a successful fetch.
 */
package app.experiments

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import utils.ViewUtils

/**
 * Flags read from Firebase Remote Config, with a default for keys that have no value.
 */
object RemoteConfigFlags {
    private fun getBooleanFlag(flagName: String, defaultValue: Boolean): Boolean {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Remote Config returns an empty string for a key with no value, which tells a missing key
        // apart from a real false or 0.
        val value = firebaseRemoteConfig.getString(flagName)
        return if (value.isNullOrBlank()) defaultValue else firebaseRemoteConfig.getBoolean(flagName)
    }

    private fun getLongFlag(flagName: String, defaultValue: Long): Long {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val value = firebaseRemoteConfig.getString(flagName)
        // For example, a missing insert_similar_article_delay_seconds returns -1, while a stored
        // "30" returns 30.
        return if (value.isNullOrBlank()) defaultValue else firebaseRemoteConfig.getLong(flagName)
    }

    fun isPersistentVideoAdsEnabled(): Boolean =
        getBooleanFlag("briefing_show_persistent_video_ads", true)

    @JvmStatic
    fun shouldOpenPopupInOriginalWebView(): Boolean =
        getBooleanFlag("open_popup_in_original_web_view", true)

    @JvmStatic
    fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        remoteConfig.fetch().addOnCompleteListener { task ->
            onFetchComplete(task)
        }
    }

    private fun onFetchComplete(task: Task<*>) {
        // A failed fetch activates nothing, so the getters keep returning the last activated
        // values or the defaults.
        if (task.isSuccessful) {
            val rc = FirebaseRemoteConfig.getInstance()
            rc.activate()
        }
    }

    fun getButtonSdkBriefingAppId(): String {
        // An empty value becomes null, so the fixed string below is returned instead.
        val value = ViewUtils.nullIfEmpty(FirebaseRemoteConfig.getInstance().getString("button_sdk_briefing_app_id"))
        return value
            ?: "YOUR_BUTTON_SDK_BRIEFING_APP_ID"
    }

    fun getButtonSdkFlipboardAppId(): String {
        val value = ViewUtils.nullIfEmpty(FirebaseRemoteConfig.getInstance().getString("button_sdk_flipboard_app_id"))
        return value
            ?: "YOUR_BUTTON_SDK_MAIN_APP_ID"
    }

    fun isAllFlipmagDisabled(): Boolean {
        return getBooleanFlag("disable_all_flipmag", false)
    }

    fun isFlipmagDisabledIfPossible(): Boolean {
        return getBooleanFlag("disable_flipmag_if_possible", true)
    }

    fun isAdsPartnerSettingsEnabled(): Boolean {
        return getBooleanFlag("enable_ads_partner_settings", true)
    }

    fun getInsertSimilarArticleDelaySeconds(): Long {
        return getLongFlag("insert_similar_article_delay_seconds", -1L)
    }

    fun isNglForEditorialFeedsEnabled(): Boolean {
        return getBooleanFlag("enable_ngl_for_editorial_feeds", true)
    }

    fun isButtonSdkEnabled(): Boolean {
        return getBooleanFlag("use_button_sdk", true)
    }
}
