/*
 * Checks that the HTTP client's cookie jar keeps cookies only for the API host. A session cookie
 * saved for the default API URL comes back for another path on that host. A cookie from any other
 * host is not kept, and nothing is sent to the stub server's own address either.
 */
package flipboard.io

import flipboard.service.FlapHosts
import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostRestrictedCookieJarTest : AppTest() {

    @Test
    fun theAppKeepsCookiesOfTheApiHostsOnly() {
        val jar = FlipboardManager.instance.networkManager.httpClient.cookieJar
        val api = FlapHosts.DEFAULT_BASE_URL.toHttpUrl()
        val other = "https://tracker.example/".toHttpUrl()
        val session = Cookie.parse(api, "session=abc")!!
        jar.saveFromResponse(api, listOf(session))
        jar.saveFromResponse(other, listOf(Cookie.parse(other, "track=1")!!))
        // A different path on the same API host still gets the session cookie.
        assertEquals(listOf(session), jar.loadForRequest(api.resolve("v1/flipboard/userInfo")!!))
        assertTrue(jar.loadForRequest(other).isEmpty())
        // No cookie was saved for the stub server's address, and the API session cookie is not
        // sent there.
        assertTrue(jar.loadForRequest(server.baseUrl.toHttpUrl()).isEmpty())
    }
}
