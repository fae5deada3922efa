package flipboard.gui.board

import android.view.ViewGroup
import android.widget.ViewFlipper
import flipboard.app.R
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest : HomeTest() {

    @Test
    fun startupOpensCoverStoriesWithBottomNav() {
        manager.setFirstLaunchDone()
        val intent = launchApp()
        assertEquals(HomeCarouselActivity::class.java.name, intent.component!!.className)
        assertEquals("startup", intent.getStringExtra("flipboard_nav_from"))

        val home = open<HomeCarouselActivity>(intent).get()
        assertEquals(5, home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).childCount)
        assertEquals(0, home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild)
        waitFor(what = "cover stories items") { home.section?.isCoverStories == true && !home.feedItems.isNullOrEmpty() }
        assertTrue(server.requests("users/updateFeed").any { r -> r.params().any { "coverstories" in it } })
    }

    @Test
    fun firstLaunchHandsOverToTheStartPage() {
        // An activity that finishes in onCreate is not started or resumed.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "app_link")).create().get()
        assertTrue(home.isFinishing)
        assertNotEquals(HomeCarouselActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(manager.prefs.getBoolean("show_firstlaunch_smartlink_message", false))
    }

    @Test
    fun newIntentMovesToTheTargetTab() {
        manager.setFirstLaunchDone()
        val controller = open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup"))
        val flipper = controller.get().findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)

        controller.newIntent(HomeCarouselActivity.createIntent(app, "app_link", HomeCarouselActivity.NavTarget.ProfileTarget()))
        assertEquals(4, flipper.displayedChild)
        controller.newIntent(HomeCarouselActivity.createIntent(app, "app_link", HomeCarouselActivity.NavTarget.ContentGuideTarget("new")))
        assertEquals(2, flipper.displayedChild)
    }
}
