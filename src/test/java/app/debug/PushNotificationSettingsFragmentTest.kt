/*
 * Tests for the push notification settings page. The first test expects the switches to start from
 * the user's stored notification settings and to be saved only when the user leaves the page, with
 * a subscribe or unsubscribe usage event for each changed type. The second test clears the stored
 * settings after config has loaded and shows that the page then renders all switches off and saves
 * nothing. Both read and write the shared manager user and the secondary PreferenceStore, so they
 * depend on the config having loaded first.
 */
package app.debug

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import flipboard.preference.FLPreferenceActivity.TargetScreen
import flipboard.service.AppConfig
import flipboard.service.PreferenceStore
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushNotificationSettingsFragmentTest : SettingsTest() {

    @Test
    fun switchesStartFromTheConfigDefaultsAndAreSavedOnLeaving() {
        signIn("mara")
        // The page needs stored settings to exist before it opens; until config loads,
        // notificationSettings() returns null.
        waitFor(what = "notification defaults") { manager.user.notificationSettings() != null }
        val hub = openSettings()
        hub.tap("Notifications")
        val page = hub.page()
        // Titles are listed in page order, with group headers and switches mixed together, so
        // inserting a row anywhere breaks this list.
        assertEquals(listOf("Stories", "Breaking News", "Daily Digest", "Social", "Likes", "Comments", "New Followers", "Magazine Activity"), page.titles())
        val switches = page.rows().filterIsInstance<SwitchPreferenceCompat>().associate { it.title.toString() to it.isChecked }
        assertEquals(false, switches["Daily Digest"])
        assertEquals(true, switches["Likes"])

        hub.tap("Likes")
        hub.tap("Daily Digest")
        // Right after the taps, "likes" is still true in the stored map, which shows that toggling
        // does not write through before the user leaves.
        assertEquals(true, manager.user.notificationSettings()!!["likes"])
        // Navigating up triggers the save, and idle() lets the main looper finish the queued work
        // before the map is read again.
        hub.onSupportNavigateUp()
        idle()
        val saved = manager.user.notificationSettings()!!
        assertEquals(false, saved["likes"])
        assertEquals(true, saved["daily_digest"])
        waitFor(what = "push usage") {
            // Usage events arrive asynchronously; turning "likes" off must log an unsubscribe and
            // turning "daily_digest" on must log a subscribe.
            usage("unsubscribe").any { it.str("type") == "likes" } && usage("subscribe").any { it.str("type") == "daily_digest" }
        }
    }

    @Test
    fun withoutSavedSettingsTheSwitchesStayOffAndNothingIsSaved() {
        // Once the config is in, the guest's settings are filled from its defaults; this is the state before that.
        waitFor(what = "config") { AppConfig.current().pushNotificationSettingsGrouped != null && manager.getPushSettingTitle("likes") != "likes" }
        idle()
        // commit() writes synchronously, so the removal is in place before the activity opens.
        PreferenceStore.secondary().edit().remove("push_notification_settings").commit()
        val settings = openSettings(TargetScreen.PushNotifications)
        assertNull(manager.user.notificationSettings())
        val switches = settings.page().rows().filterIsInstance<SwitchPreferenceCompat>()
        // Only the switch rows are counted here, not group headers; six are expected.
        assertEquals(6, switches.size)
        assertEquals(emptyList<Preference>(), switches.filter { it.isChecked })
        // Without stored settings the tap changes only the widget. Finishing and idling then show
        // that nothing is saved.
        settings.tap("Likes")
        settings.finish()
        idle()
        assertNull(manager.user.notificationSettings())
    }
}
