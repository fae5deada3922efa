/*
 * Checks that each TargetScreen opens its own fragment under the expected toolbar title. It also
 * checks that each screen opened sends one settings "enter" usage event to the stub server. A
 * second test shows that a sub-screen's title follows the tapped row and that going back restores
 * the root page and its title.
 */
package flipboard.preference

import app.debug.EditionSettingsFragment
import app.debug.PushNotificationSettingsFragment
import app.debug.SettingsFragment
import app.debug.WidgetSettingsFragment
import flipboard.preference.FLPreferenceActivity.TargetScreen
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FLPreferenceActivityTest : SettingsTest() {

    @Test
    fun opensTheAskedScreenUnderItsTitle() {
        // The target paired with the fragment class and the toolbar title expected for it. The
        // five entries also set how many enter events must arrive.
        val expected = mapOf(
            TargetScreen.Main to (SettingsFragment::class.java to "Settings"),
            TargetScreen.PushNotifications to (PushNotificationSettingsFragment::class.java to "Notifications"),
            TargetScreen.Widget to (WidgetSettingsFragment::class.java to "Widget"),
            TargetScreen.ReduceDataUsage to (ReduceDataSettingsFragment::class.java to "Reduce data usage"),
            TargetScreen.RegionalEditions to (EditionSettingsFragment::class.java to "Regional editions"),
        )
        // Timestamp taken before any screen opens. The filter below compares it with each event's
        // time.
        val since = System.currentTimeMillis()
        for ((target, page) in expected) {
            val settings = openSettings(target)
            assertEquals(page.first, settings.page().javaClass)
            assertEquals(page.second, settings.toolbar().title)
        }
        // Counted from this test's start: an earlier test's batch may still reach the server.
        val entered = { server.usageEvents().filter { (it["time"]?.asLong ?: 0) >= since && it["event_action"]?.asString == "enter" }
            .count { it.getAsJsonObject("event_data").str("type") == "settings" } }
        // Waits until exactly one settings enter event per opened screen has arrived, five in all.
        // A missing or an extra event both fail.
        waitFor(what = "settings enter usage") { entered() == expected.size }
    }

    @Test
    fun subScreenTitleFollowsTheRowAndComesBackAtTheRoot() {
        val settings = openSettings()
        settings.tap("Theme")
        // The toolbar title takes the tapped row's text.
        assertEquals("Theme", settings.toolbar().title)
        settings.onSupportNavigateUp()
        // Lets the back navigation finish on the main looper before the page is checked.
        idle()
        assertEquals(SettingsFragment::class.java, settings.page().javaClass)
        assertEquals("Settings", settings.toolbar().title)
    }
}
