/*
 * Robolectric tests of where the launch screen sends the user. Each test builds LaunchActivity
 * through launch(), which marks the activity as task root or not before onCreate runs, and then
 * reads the started intent from the application shadow. A first launch goes to the cover with the
 * referral flag, a finished first launch goes home marked as from startup, a non-root instance
 * finishes without starting anything, and a stored redirect is used in place of the cover.
 * Preferences and the first-launch flag are set before launch() because the route is chosen during
 * create.
 */
package flipboard.activities

import android.content.pm.ActivityInfo
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : AppTest() {

    /**
     * The task-root flag is set on the shadow before create(), because the route depends on it
     * during onCreate; creating first would route as if the activity were always root.
     */
    private fun launch(taskRoot: Boolean = true): LaunchActivity {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java)
        shadowOf(controller.get()).setIsTaskRoot(taskRoot)
        return controller.create().get()
    }

    @Test
    fun firstLaunchOpensTheCoverSubscribedToTheReferral() {
        val activity = launch()
        // nextStartedActivity removes the intent it returns from the shadow, so a second call
        // gives the next intent or null.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(FirstLaunchCoverActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("subscribe_to_play_store_referral", false))
        // The launch screen finishes itself after handing off and asks for portrait orientation
        // while it does.
        assertTrue(activity.isFinishing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun laterLaunchOpensHomeFromStartup() {
        FlipboardManager.instance.setFirstLaunchDone()
        launch()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        assertEquals("startup", next.getStringExtra("flipboard_nav_from"))
    }

    @Test
    fun secondInstanceOnlyReturnsToTheRunningTask() {
        val activity = launch(taskRoot = false)
        assertTrue(activity.isFinishing)
        // Null means the non-root instance finished without starting any screen, so the user only
        // returns to the running task.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun storedReferralIsOpenedOnceInsteadOfTheCover() {
        val prefs = FlipboardManager.instance.prefs
        // The stored value is a JSON result holding a flipboard scheme url; commit() writes
        // synchronously, so the value is already there when create reads it.
        prefs.edit().putString("key_playstore_flipit_redirect", """{"success":true,"result":{"url":"flipboard://showsignup"}}""").commit()
        launch()
        val next = shadowOf(app).nextStartedActivity
        // The referral link (sign-up, while first launch is pending) leads home, not to the cover.
        assertEquals(HomeCarouselActivity::class.java.name, next?.component?.className)
        // The key is removed once read, so the redirect is followed on one launch only.
        assertFalse(prefs.contains("key_playstore_flipit_redirect"))
    }
}
