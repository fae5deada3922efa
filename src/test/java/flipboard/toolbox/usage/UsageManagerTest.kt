/*
 * A Robolectric test of the usage upload path from submit to the server. Two events are uploaded
 * and checked field by field. A third is submitted while the base URL points where nothing
 * answers, so it lands in a cache file. Pausing and resuming the network then sends it, and the
 * cache file is deleted.
 */
package flipboard.toolbox.usage

import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.FlapServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsageManagerTest : AppTest() {

    @Test
    fun eventsAreUploadedAndThoseThatFailedAreSentAgainAfterReconnecting() {
        submit("first")
        submit("second")
        waitFor(what = "upload") { sent() == listOf("first", "second") }
        val event = server.usageEvents().first { it["event_data"].asJsonObject["section_id"]?.asString == "first" }
        assertEquals("section", event["event_category"].asString)
        assertEquals(FlipboardManager.instance.udid, event["properties"].asJsonObject["udid"].asString)

        val cache = File(app.filesDir, "usage-events.json")
        // Redirecting the base-URL property makes the next upload fail; the finally block restores
        // the server's URL before the resend is tried.
        System.setProperty(FlapServer.BASE_URL_PROPERTY, "http://127.0.0.1:9/")
        try {
            submit("offline")
            waitFor(what = "cached event") { cache.exists() }
        } finally {
            System.setProperty(FlapServer.BASE_URL_PROPERTY, server.baseUrl)
        }
        // The failed event has not reached the server; only the two earlier ones are there.
        assertEquals(listOf("first", "second"), sent())

        val network = FlipboardManager.instance.networkManager
        network.pause()
        // The pause and resume pair is what makes the manager resend the cached events.
        network.resume()
        waitFor(what = "resent event") { sent() == listOf("first", "second", "offline") }
        assertFalse(cache.exists())
    }

    private fun submit(sectionId: String) =
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, sectionId).submit()

    /**
     * Keeps only the three ids this test submits, so other section events cannot break the list
     * comparison; the order is the order the server received them.
     */
    private fun sent(): List<String> = server.usageEvents()
        .filter { it["event_category"]?.asString == "section" }
        .mapNotNull { it["event_data"]?.asJsonObject?.get("section_id")?.asString }
        .filter { it in setOf("first", "second", "offline") }
}
