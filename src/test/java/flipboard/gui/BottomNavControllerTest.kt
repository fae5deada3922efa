/*
 * Tests the home screen's bottom navigation. Tabs are children of the bottom nav view, and each
 * tab's page sits at the same index in the ViewFlipper, so tapping tab 2 shows page 2. Back from
 * another page returns to page 0 without finishing. The dot on tab 3 shows while the signed-in
 * user has unread notifications and hides once the list is opened.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomNavControllerTest : HomeTest() {

    private fun openHome(): HomeCarouselActivity {
        manager.setFirstLaunchDone()
        // launchApp() supplies the start intent; first launch is marked done before it so the app
        // opens home.
        return open<HomeCarouselActivity>(launchApp()).get()
    }

    private val HomeCarouselActivity.tabs get() = findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
    private val HomeCarouselActivity.pages get() = findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)

    @Test
    fun tabTapShowsItsPageAndBackReturnsHome() {
        val home = openHome()
        home.tabs.getChildAt(2).performClick()
        assertEquals(2, home.pages.displayedChild)
        // Tab 2 logs a tap_action usage event of type home_tab with method search and origin home.
        waitFor(what = "tab usage") { usage("tap_action").any { it.str("type") == "home_tab" && it.str("method") == "search" && it.str("nav_from") == "home" } }

        home.onBackPressed()
        assertEquals(0, home.pages.displayedChild)
        assertFalse(home.isFinishing)
    }

    @Test
    fun unreadNotificationsShowTheDotUntilTheListIsSeen() {
        signIn("mara")
        val home = openHome()
        val dot = home.tabs.getChildAt(3).findViewById<View>(R.id.bottom_nav_view_dot)
        waitFor(what = "unread dot") { dot.visibility == View.VISIBLE }

        home.tabs.getChildAt(3).performClick()
        // Opening the tab marks the notifications as read and brings the count to zero.
        waitFor(what = "notifications read") { dot.visibility == View.GONE }
        assertEquals(0, manager.user.unreadNotificationsCount)
    }
}
