/*
 * Builds clients for internal tools from settings in the manager's main preferences. JiraClient
 * reads the base URL and credentials only once, on the first access of jiraApi, so later
 * preference changes do not reach the built client. FleaClient only reports whether the experiment
 * overrides are on.
 */
package flipboard.service

import flipboard.jira.JiraApi
import flipboard.json.JsonUtils
import okhttp3.Credentials
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The bug tracker of the internal tools. Its REST base URL and the user's credentials are
 * internal settings in the main preferences ("pref_key_jira_base_url", "pref_key_jira_user",
 * "pref_key_jira_token").
 */
class JiraClient(private val manager: FlipboardManager) {

    val jiraApi: JiraApi by lazy {
        val prefs = manager.prefs
        // A missing or blank setting falls back to DEFAULT_BASE_URL.
        val baseUrl = prefs.getString(PREF_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
        val user = prefs.getString(PREF_USER, null)
        val token = prefs.getString(PREF_TOKEN, null)
        val httpClient = manager.networkManager.httpClient.newBuilder().addInterceptor { chain ->
            val request = chain.request()
            // Basic auth is sent only when both user and token are set; with either missing,
            // requests go out unauthenticated.
            if (user != null && token != null) {
                chain.proceed(request.newBuilder().header("Authorization", Credentials.basic(user, token)).build())
            } else {
                chain.proceed(request)
            }
        }.build()
        // Retrofit requires a base URL ending in "/", so a value like ".../api/2" becomes
        // ".../api/2/".
        Retrofit.Builder()
                .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.mapper))
                .build()
                .create(JiraApi::class.java)
    }

    companion object {
        const val PREF_BASE_URL = "pref_key_jira_base_url"
        const val PREF_USER = "pref_key_jira_user"
        const val PREF_TOKEN = "pref_key_jira_token"
        const val DEFAULT_BASE_URL = "https://jira.service.example/rest/api/2/"
    }
}

/** The internal experiment overrides ("flea"): on only in internal builds whose user switched them on. */
class FleaClient(private val manager: FlipboardManager) {

    /**
     * The preference is ignored outside internal builds, so this is false there even when the
     * preference is true.
     */
    fun isEnabled(): Boolean = manager.isInternalBuildInstalled && manager.prefs.getBoolean(PREF_ENABLED, false)

    companion object {
        const val PREF_ENABLED = "pref_key_enable_flea"
    }
}
