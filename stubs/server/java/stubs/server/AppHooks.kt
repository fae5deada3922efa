/*
 * A replacement for the app's API server, for tests and local runs: points the app at a running
 * [FlapServer]. The API base URL goes through the system property that flipboard.service.FlapHosts
 * reads; the issue tracker's base URL is an internal setting in the app's main preferences
 * (flipboard.service.JiraClient.PREF_BASE_URL).
 */
package stubs.server

import android.content.Context
import flipboard.service.PreferenceStore

object AppHooks {

    /** Points the API client and the issue tracker client of the app running in [context] at [server]. */
    @JvmStatic
    fun pointApp(context: Context, server: FlapServer) {
        System.setProperty(FlapServer.BASE_URL_PROPERTY, server.baseUrl)
        context.getSharedPreferences(PreferenceStore.MAIN_FILE, Context.MODE_PRIVATE).edit()
            .putString(JIRA_PREF, server.baseUrl + SiteRoutes.JIRA_PATH)
            .putString(JIRA_USER_PREF, "qa-1")
            .putString(JIRA_TOKEN_PREF, "stand-in-token")
            .commit()
    }

    /** Clears what [pointApp] set, so the app falls back to its own settings. */
    @JvmStatic
    fun unpointApp(context: Context) {
        System.clearProperty(FlapServer.BASE_URL_PROPERTY)
        context.getSharedPreferences(PreferenceStore.MAIN_FILE, Context.MODE_PRIVATE).edit().remove(JIRA_PREF).remove(JIRA_USER_PREF).remove(JIRA_TOKEN_PREF).commit()
    }

    private const val JIRA_PREF = "pref_key_jira_base_url"
    private const val JIRA_USER_PREF = "pref_key_jira_user"
    private const val JIRA_TOKEN_PREF = "pref_key_jira_token"
}
