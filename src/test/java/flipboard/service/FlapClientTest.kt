package flipboard.service

import com.sun.net.httpserver.HttpServer
import flipboard.model.FeedItem
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.FlapServer
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FlapClientTest : AppTest() {

    @Test
    fun aLikeShowsAtOnceReachesTheServerAsTheUserAndIsUndoneWhenRefused() {
        val manager = FlipboardManager.instance
        // The user id 101 is what the server must record and what the userid parameter must carry.
        manager.setUser(AppSettings("101"))
        val section = manager.user.sectionById("flipboard/topic%2Ftechnology")
        val item = FeedItem().apply { id = "tech-2"; feedItemSocialId = "tech-2" }

        var done = false
        // Any error from the like fails the test by being rethrown as an AssertionError.
        manager.flapClient.likeItem(item, item, section, "tech-2", true, "layout", false, null)
            .subscribe({ done = true }, { throw AssertionError(it) })
        // Checked before waiting for the server's answer, so the item counts as liked straight
        // after the call.
        assertTrue(item.isLiked)
        waitFor(what = "like") { done }
        assertTrue(server.read { it.likesOf("tech-2").containsKey("101") })
        // single() also checks that the like was sent only once.
        val request = server.requests("social/like").single()
        assertEquals(listOf("101"), request.query["userid"])
        assertEquals(listOf(manager.udid), request.query["udid"])
        assertEquals(listOf(manager.tuuid), request.query["tuuid"])
        assertEquals(listOf(manager.flapClient.appVersion), request.query["ver"])
        assertNotNull(request.query["device"])

        val missing = FeedItem().apply { id = "gone"; feedItemSocialId = "gone" }
        var failed = false
        // The server knows no item named "gone", so this like is refused.
        manager.flapClient.likeItem(missing, missing, section, "gone", true, "layout", false, null)
            .subscribe({}, { failed = true })
        waitFor(what = "refusal") { failed }
        // The refused like must be taken back on the item.
        assertFalse(missing.isLiked)
    }

    @Test
    fun staticFilesAreTakenOnlyFromTheApiServer() {
        var served: String? = null
        FlipboardManager.instance.flapClient.fetchStaticFile("trendingSearches.json", null, null)
            .subscribe({ served = it.body()!!.string() }, { throw AssertionError(it) })
        waitFor(what = "static file") { served != null }
        // The body must match the server's stored file exactly.
        assertEquals(server.read { it.staticFiles["trendingSearches.json"] }, served)

        // A network login page answers in the server's place, without its header.
        val portal = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        portal.createContext("/") { exchange ->
            val page = "<html>sign in to the wifi</html>".toByteArray()
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        portal.start()
        var refused: Throwable? = null
        System.setProperty(FlapServer.BASE_URL_PROPERTY, "http://127.0.0.1:${portal.address.port}/")
        try {
            FlapClient().fetchStaticFile("trendingSearches.json", null, null).subscribe({}, { refused = it })
            waitFor(what = "refusal") { refused != null }
        } finally {
            System.setProperty(FlapServer.BASE_URL_PROPERTY, server.baseUrl)
            portal.stop(0)
        }
        assertTrue(refused is IllegalStateException)
    }
}
