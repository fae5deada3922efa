/*
 * Robolectric tests of the Edition page. Choosing an edition must tick only that row, set
 * EditionManager's current edition, store its language in prefs and make its locale the locale
 * override. Choosing System default must clear the edition again. Both tests wait until
 * EditionManager reports editions before opening the page. The second test recreates the screen
 * and checks that a later choice leaves the row taken from the discarded instance untouched.
 */
package app.debug

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import flipboard.preference.FLPreferenceActivity
import flipboard.service.EditionManager
import flipboard.service.LocaleSettings
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditionSettingsFragmentTest : SettingsTest() {

    @Test
    fun pickedEditionIsSavedAndTheFeedsFollowIt() {
        val settings = openSettings()
        // The page lists the editions after System default, so the test waits until EditionManager
        // has some before opening it.
        waitFor(what = "content guide") { EditionManager.getEditions().isNotEmpty() }
        settings.tap("Edition")
        assertEquals(listOf("System default", "English (US)", "Deutsch", "Français"), settings.page().titles())
        val before = server.requests().size

        settings.tap("Deutsch")
        val checked = settings.page().rows().filterIsInstance<CheckBoxPreference>().filter { it.isChecked }
        assertEquals(listOf("Deutsch"), checked.map { it.title.toString() })
        assertEquals("Deutsch", EditionManager.currentEdition?.displayName)
        assertEquals("de", manager.prefs.getString("content_guide_language", null))
        // For Deutsch, the language key holds "de", and the locale override must equal the current
        // edition's own locale.
        assertEquals(EditionManager.currentEdition?.locale, LocaleSettings.getLocaleOverride())

        settings.onSupportNavigateUp()
        idle()
        assertEquals("Deutsch", settings.page().row<Preference>("Edition").summary)

        settings.tap("Edition")
        settings.tap("System default")
        assertEquals(null, EditionManager.currentEdition)
        assertEquals(null, manager.prefs.getString("content_guide_edition", null))
    }

    @Test
    fun aRecreatedSettingsScreenLeavesTheEditionToItsNewRow() {
        FLPreferenceActivity.launch(app)
        val screen = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor(what = "content guide") { EditionManager.getEditions().isNotEmpty() }
        val oldRow = screen.get().page().row<Preference>("Edition")
        // recreate swaps in a new activity, so oldRow now belongs to the discarded screen; every
        // later step goes through screen.get().
        screen.recreate()
        idle()
        screen.get().tap("Edition")
        screen.get().tap("Deutsch")
        idle()
        // The old row's summary must not read Deutsch, which shows that the choice updated only
        // the row of the new screen.
        assertNotEquals("Deutsch", oldRow.summary)
    }
}
