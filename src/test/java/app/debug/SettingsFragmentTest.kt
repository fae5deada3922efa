/*
 * Tests for the top-level settings hub in the signed-out and signed-in states. openSettings, page,
 * tap and latestDialog come from SettingsTest: they build the activity, give the current
 * preference fragment, click a row by title and return the last dialog. The tests check which rows
 * each state shows, which activity each row starts, and the reset flow, where cancelling keeps
 * data and confirming clears stored preferences, marks first launch and relaunches the cover
 * screen. Started intents are read from the activity's shadow, except the relaunch, which is read
 * from the application's shadow.
 */
package app.debug

import android.app.Activity
import android.content.DialogInterface
import android.view.WindowManager
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.service.PreferenceStore
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest : SettingsTest() {

    @Test
    fun signedOutHubOffersSignInAndSignUpButNoAccountOrTools() {
        val settings = openSettings()
        val rows = settings.page().titles()
        // containsAll ignores order and extra rows; only presence is checked.
        assertTrue(rows.containsAll(listOf("Sign in", "Sign up", "Reset data and settings", "Widget", "Theme", "Muted authors", "Content cache", "Help")))
        assertFalse(rows.contains("Account") || rows.contains("Tools"))

        settings.tap("Sign in")
        val signIn = shadowOf(settings).nextStartedActivity
        assertEquals(AccountLoginActivity::class.java.name, signIn.component?.className)
        // The false default means the assertion fails if the extra is absent; sign in sends true.
        assertTrue(signIn.getBooleanExtra("extra_is_login_only", false))
        settings.tap("Sign up")
        // Here the default is true, so sign up must send false explicitly.
        assertFalse(shadowOf(settings).nextStartedActivity.getBooleanExtra("extra_is_login_only", true))
    }

    @Test
    fun signedInHubLeadsToTheAccountPages() {
        signIn("mara")
        val settings = openSettings()
        val rows = settings.page().titles()
        assertFalse(rows.contains("Sign in") || rows.contains("Reset data and settings"))
        settings.tap("Edit profile")
        assertEquals(UpdateAccountActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        settings.tap("Account")
        assertEquals(MainSettingsFragment::class.java, settings.page().javaClass)
    }

    @Test
    fun resetAsksThenSignsOutAndRestarts() {
        // Marks first launch as done so that the later isFirstLaunch() check shows the reset
        // itself restored first-launch state.
        manager.setFirstLaunchDone()
        PreferenceStore.secondary().edit().putBoolean("pref_key_ngl_toggle", true).commit()
        val settings = openSettings()

        settings.tap("Reset data and settings")
        // Cancelling must leave the seeded preference in place.
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(PreferenceStore.secondary().contains("pref_key_ngl_toggle"))

        settings.tap("Reset data and settings")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(settings.isFinishing)
        // Confirming finishes the hub, clears the secondary store, resets first launch and starts
        // the cover activity from the application context.
        assertFalse(PreferenceStore.secondary().contains("pref_key_ngl_toggle"))
        assertTrue(manager.isFirstLaunch())
        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        waitFor(what = "reset alert usage") {
            // Each answer logs an exit event with a success value; after one cancel and one
            // confirm, the sorted values must be exactly "0" and "1".
            usage("exit").filter { it.str("type") == "reset_data_and_settings" }.mapNotNull { it.str("success") }.sorted() == listOf("0", "1")
        }
    }

    @Test
    fun fullScreenIsSavedAndApplied() {
        val settings = openSettings()
        settings.tap("Full screen")
        // The setting is stored in the named shared preferences file, and the activity window also
        // gets the fullscreen flag at once.
        assertTrue(app.getSharedPreferences("flipboard_settings", Activity.MODE_PRIVATE).getBoolean("fullscreen", false))
        assertTrue(settings.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }
}
