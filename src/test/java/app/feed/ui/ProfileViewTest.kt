/*
 * Tests the profile tab of home for a signed-in user. The test opens home aimed at the profile
 * target, checks that the view flipper shows page 4, and reads the MetricBar counts. Count 1 must
 * equal the number of items the fake server records as liked by the user. Count 2 must equal the
 * user's own magazines plus the magazines they contribute to. The header settings button must
 * start the preference activity.
 */
package app.feed.ui

import android.widget.ViewFlipper
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MetricBar
import flipboard.gui.board.HomeCarouselActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileViewTest : HomeTest() {

    /**
     * Each metric is a LinearLayout whose first child is the number's TextView; the index picks
     * the metric.
     */
    private fun MetricBar.count(index: Int) = ((getChildAt(index) as LinearLayout).getChildAt(0) as TextView).text.toString()

    @Test
    fun profileTabShowsTheUsersCountsAndMagazines() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup", HomeCarouselActivity.NavTarget.ProfileTarget())).get()
        val pages = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        assertEquals(4, pages.displayedChild)
        val profile = pages.getChildAt(4) as ProfileView
        val metrics = profile.findViewById<MetricBar>(R.id.metric_bar)

        // Counts the server's like sets that contain the user's uid, which gives the expected like
        // total.
        val likes = server.read { s -> s.likes.values.count { manager.user.uid in it } }
        // The boards request must have been made and the like count must match before the test
        // goes on.
        waitFor(what = "profile metrics") { server.requests("flipboard/boards").isNotEmpty() && metrics.count(1) == likes.toString() }
        // The magazine count starts at "0" until the user's magazines load, so the test waits for
        // a change before comparing totals.
        waitFor(what = "magazine count") { metrics.count(2) != "0" }
        assertEquals((manager.user.magazines.size + manager.user.contributorMagazines.size).toString(), metrics.count(2))

        profile.findViewById<android.view.View>(R.id.header_settings_button).performClick()
        assertEquals(FLPreferenceActivity::class.java.name, nextStarted().component!!.className)
    }
}
