/*
 * Robolectric tests of the app's manager singleton, run against the shared server replacement set
 * up by AppTest. They cover the device ids and the server files fetched at start, the app being
 * backgrounded and the network pause that follows, read marks sent in a batch, and logout. The
 * manager does this work off the main thread, so every check of its result first polls with
 * waitFor, which runs the main looper until the condition holds.
 */
package flipboard.service

import android.content.Intent
import flipboard.history.ViewHistoryActivity
import flipboard.model.FeedItem
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlipboardManagerTest : AppTest() {

    /**
     * A getter, not a stored field, so each use reads FlipboardManager.instance at that moment
     * rather than a value captured when the test object was built.
     */
    private val manager get() = FlipboardManager.instance

    @Test
    fun startIdentifiesTheDeviceAndLoadsTheServerFiles() {
        assertNotNull(manager.udid)
        assertNotNull(manager.tuuid)
        // The list arrives asynchronously, so it is polled until non-empty before its exact five
        // entries are compared in order.
        waitFor(what = "trending searches") { manager.trendingSearches.isNotEmpty() }
        assertEquals(listOf("meteor shower", "lentil soup", "night trains", "folding phone", "marathon"), manager.trendingSearches)
        waitFor(what = "dynamic strings") { manager.getDynamicString("cover_stories_title") == "Cover Stories" }
    }

    @Test
    fun goingToTheBackgroundIsCountedAndPausesTheNetwork() {
        val config = ConfigManager.getSetting()
        val delays = config.pauseNetworkAfterBackgroundedDelay to config.pauseNetworkAfterBackgroundedDelayWifi
        // With both delays at zero, the pause comes as soon as the screen stops, so waitFor need
        // not outlast a configured delay; the finally block puts the saved pair back for the tests
        // that follow.
        config.pauseNetworkAfterBackgroundedDelay = 0
        config.pauseNetworkAfterBackgroundedDelayWifi = 0
        try {
            // setup() creates, starts and resumes the screen, which is what produces the app
            // "enter" event awaited next.
            val screen = Robolectric.buildActivity(ViewHistoryActivity::class.java, Intent().putExtra("flipboard_nav_from", "test")).setup()
            waitFor(what = "enter") { appEvents("enter").isNotEmpty() }
            screen.pause().stop()
            waitFor(what = "network paused") { manager.networkManager.isPaused() }
            // The exit event must name the screen left ("view_history") and carry a time_spent
            // field, not merely exist.
            waitFor(what = "exit") { appEvents("exit").any { it["nav_from"]?.asString == "view_history" && it.has("time_spent") } }
            // Restarting the screen brings the app back to the foreground, and the network must be
            // resumed at once, so no waitFor is used.
            screen.start()
            assertFalse(manager.networkManager.isPaused())
        } finally {
            config.pauseNetworkAfterBackgroundedDelay = delays.first
            config.pauseNetworkAfterBackgroundedDelayWifi = delays.second
        }
    }

    @Test
    fun itemsMarkedReadAreSentInOneBatch() {
        manager.setUser(AppSettings("101"))
        val section = manager.user.sectionById("flipboard/topic%2Fspace")
        val items = listOf("space-1", "space-2", "space-3").map { id -> FeedItem().apply { this.id = id; canRead = true } }
        manager.markItemsRead(section, items)
        // The server must record all three ids in account 101's read items.
        waitFor(what = "mark read") { server.read { s -> s.account("101")!!.readItems.containsAll(items.map { it.id }) } }
        // Three items marked read, yet exactly one markRead request: the batching this test
        // checks.
        assertEquals(1, server.requests("social/markRead").size)
        assertTrue(items.all { it.isRead })
    }

    @Test
    fun logoutEndsTheSessionAndStartsANewGuest() {
        // The account is flagged signed in on the server first, so the last assertion can see
        // logout clear it.
        server.edit { it.account("101")!!.signedIn = true }
        manager.setUser(AppSettings("101"))
        val tuuid = manager.tuuid
        manager.logout(null)
        // The new guest user has uid "0" and gets a new tuuid; both are checked at once, while the
        // server request is awaited afterwards.
        assertEquals("0", manager.user.uid)
        assertNotEquals(tuuid, manager.tuuid)
        waitFor(what = "logout") { server.requests("flipboard/logout").isNotEmpty() }
        assertFalse(server.read { it.account("101")!!.signedIn })
    }

    /**
     * Keeps only app-category events of the given action and returns their event_data objects; the
     * ?.asString calls let events lacking those keys drop out, but event_data is read without a
     * null check.
     */
    private fun appEvents(action: String) = server.usageEvents()
        .filter { it["event_category"]?.asString == "app" && it["event_action"]?.asString == action }
        .map { it["event_data"].asJsonObject }
}
