/*
 * Tests the internal-build screen that resets onboarding hint state. The test seeds four
 * main-store preference keys and two NglExperiment values, opens the Edu & Hints page and taps
 * each reset row. It then expects every seeded key to be removed from the store, the prompt flag
 * to read false and the toggle to read null. InternalBuildApp is configured because the page is
 * reached from the settings hub of that build.
 */
package app.debug

import app.experiments2.NglExperiment
import flipboard.service.PreferenceStore
import flipboard.test.InternalBuildApp
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = InternalBuildApp::class)
class ResetEduStateFragmentTest : SettingsTest() {

    @Test
    fun eachRowClearsItsEduState() {
        val prefs = PreferenceStore.main()
        // The paywall hint key is seeded with false so that the test checks removal of the key,
        // not a change of its value.
        prefs.edit().putBoolean("reader_view_visited", true).putBoolean("pref_key_auto_show_paywall_indicator_hint", false)
            .putBoolean("view_history_edu_seen", true).putBoolean("view_history_home_edu_seen", true).commit()
        NglExperiment.setEduPromptDisplayed(true)
        NglExperiment.setNglToggle(true)

        val settings = openSettings()
        settings.tap("Edu & Hints")
        // Checks the exact fragment class, not a subclass, now showing in the settings container.
        assertEquals(ResetEduStateFragment::class.java, settings.page().javaClass)
        settings.tap("Reset Reader View Edu state")
        settings.tap("Reset NGL Edu state")
        settings.tap("Reset Paywall Indicator hint state")
        settings.tap("Reset View History EDU")

        // contains() is checked rather than the value, because a reset row must remove the key;
        // the key is also the failure message.
        for (key in listOf("reader_view_visited", "pref_key_auto_show_paywall_indicator_hint", "view_history_edu_seen", "view_history_home_edu_seen")) {
            assertFalse(key, prefs.contains(key))
        }
        assertFalse(NglExperiment.isEduPromptDisplayed())
        // Null, not false, shows that the toggle was cleared rather than set off.
        assertNull(NglExperiment.getNglToggle())
    }
}
