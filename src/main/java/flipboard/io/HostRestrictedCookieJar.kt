/*
 * Each save from an allowed host replaces the whole stored list, which both hosts share, and
 * requests to any other host get no cookies.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Keeps and hands out cookies only for the allowed hosts.
class HostRestrictedCookieJar : CookieJar {
    var cookies: List<Cookie> = emptyList()
        private set

    private fun isAllowedHost(url: HttpUrl): Boolean =
        url.host == "prod.service.example" || url.host == "staging.service.example"

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isAllowedHost(url)) {
            // Replaced, not merged: an allowed response with no cookies empties the jar.
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        if (isAllowedHost(url)) {
            cookies
        } else {
            emptyList()
        }
}
