/*
 * Opens the home screen on its profile tab as the signed-in test user, taps the profile header's
 * find-friends button and builds the GenericFragmentActivity it starts. It checks the two-page
 * pager and its icon-only tabs, then waits for two suggested people's names to appear. Finally it
 * waits for a show_find_friends usage event whose nav_from is profile.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.view.allViews
import androidx.viewpager.widget.ViewPager
import app.feed.ui.ProfileView
import flipboard.activities.GenericFragmentActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FindFriendsFragmentTest : HomeTest() {

    @Test
    fun findFriendsFromTheProfileListsPeopleToFollow() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup", HomeCarouselActivity.NavTarget.ProfileTarget())).get()
        // The profile tab is flipper child 4.
        val profile = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).getChildAt(4) as ProfileView
        profile.findViewById<View>(R.id.header_find_friends_button).performClick()
        val screen = open<GenericFragmentActivity>(nextStarted()).get()

        assertEquals(2, screen.findViewById<ViewPager>(R.id.find_friends_pager).adapter!!.count)
        val tabs = screen.findViewById<View>(R.id.find_friends_tabs).allViews.filterIsInstance<TextView>().toList()
        assertEquals(2, tabs.size)
        // Each tab must be icon-only: empty text with a top compound drawable, which is index 1 of
        // left, top, right, bottom.
        assertTrue(tabs.all { it.text.isEmpty() && it.compoundDrawables[1] != null })
        waitFor(what = "people") {
            // The names come from the fake server's answer, so the test waits until both are on
            // screen.
            screen.window.decorView.allViews.filterIsInstance<TextView>().map { it.text.toString() }.toList().containsAll(listOf("Tomas Reyd", "Kofi Brandt"))
        }
        waitFor(what = "usage") { usage("show_find_friends").any { it.str("nav_from") == "profile" } }
    }
}
