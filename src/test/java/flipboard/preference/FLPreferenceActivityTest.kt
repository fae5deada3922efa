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
    fun subScreenTitleFollowsTheRowAndComesBackAtTheRoot() {
        val settings = openSettings()
        settings.tap("Theme")
        assertEquals("Theme", settings.toolbar().title)
        settings.onSupportNavigateUp()
        idle()
        assertEquals(SettingsFragment::class.java, settings.page().javaClass)
        assertEquals("Settings", settings.toolbar().title)
    }
}
