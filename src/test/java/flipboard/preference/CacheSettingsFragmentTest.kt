/*
 * Checks the cache settings pages. The Content cache row summarises location and size, starting at
 * external storage and 128MB. Choices made in the dialogs are stored where the fragment's static
 * getters read them, and the summary follows after going back. Clearing the cache shows a toast
 * only when the dialog is confirmed.
 */
package flipboard.preference

import android.content.DialogInterface
import androidx.preference.Preference
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CacheSettingsFragmentTest : SettingsTest() {

    @Test
    fun chosenLocationAndSizeAreSavedForTheCaches() {
        val settings = openSettings()
        assertEquals("External storage, 128MB", settings.page().row<Preference>("Content cache").summary)
        settings.tap("Content cache")
        assertEquals("128MB", settings.page().row<Preference>("Cache size").summary)

        settings.tap("Cache size")
        // latestDialog is read after each tap, so each choice goes to the dialog just opened.
        latestDialog().choose("256MB")
        settings.tap("Cache location")
        latestDialog().choose("Internal storage")
        // The chosen values are read through the static getters, so they are saved outside the
        // fragment instance.
        assertEquals(CacheSettingsFragment.CacheSize.MB_256, CacheSettingsFragment.getCacheSize())
        assertEquals(CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE, CacheSettingsFragment.getCacheLocation())

        settings.onSupportNavigateUp()
        // Runs pending main-looper work so that the parent page is shown again and its summary is
        // rebuilt before it is read.
        idle()
        assertEquals("Internal storage, 256MB", settings.page().row<Preference>("Content cache").summary)
    }

    @Test
    fun clearingAsksFirst() {
        val settings = openSettings()
        settings.tap("Content cache")
        settings.tap("Clear cache")
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        // No toast has been shown, so the latest toast text is still null after cancelling.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        settings.tap("Clear cache")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())
    }
}
