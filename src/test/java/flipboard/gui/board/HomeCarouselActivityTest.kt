/*
 * Tests HomeCarouselActivity, the bottom-navigation home screen, through HomeTest. On startup,
 * launchApp's intent must lead to a cover stories page that shows its title and loaded image, and
 * an updateFeed request must name cover stories. A section target must show that section's pages.
 * On first launch the activity must finish in onCreate and hand over to another screen. A new
 * intent with a target must switch the view flipper to the matching tab.
 */
package flipboard.gui.board

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.view.allViews
import flipboard.app.R
import flipboard.gui.section.item.HomeCarouselItemView
import flipboard.model.FeedItem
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
        // launchApp must mark the navigation source as startup.
        assertEquals("startup", intent.getStringExtra("flipboard_nav_from"))

        val home = open<HomeCarouselActivity>(intent).get()
        // Five bottom navigation children, with tab 0 shown first.
        assertEquals(5, home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).childCount)
        assertEquals(0, home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild)
        // The section and its items arrive after setup, so the test waits for both.
        waitFor(what = "cover stories items") { home.section?.isCoverStories == true && !home.feedItems.isNullOrEmpty() }
        // The first page shows its item's title over its loaded image.
        val title = home.feedItems!!.first()!!.strippedTitle
        // A page counts only if its title view is shown with the first item's stripped title and
        // its image view holds a BitmapDrawable, meaning the image has loaded.
        waitFor(what = "first page") {
            home.window.decorView.allViews.filterIsInstance<HomeCarouselItemView>().any { page ->
                page.findViewById<TextView>(R.id.home_carousel_item_title).let { it.isShown && it.text.toString() == title } &&
                    page.findViewById<View>(R.id.home_carousel_item_image).allViews.filterIsInstance<ImageView>().any { it.drawable is BitmapDrawable }
            }
        }
        // At least one updateFeed request must carry a parameter that mentions coverstories.
        assertTrue(server.requests("users/updateFeed").any { r -> r.params().any { "coverstories" in it } })
    }

    @Test
    fun aHomeTabWithSubsectionTabsShowsThePagesOfItsFirstTab() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val target = HomeCarouselActivity.NavTarget.SectionTarget("flipboard/topic%2Ftechnology")
        val home = open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup", target)).get()
        waitFor(what = "a technology page") {
            val page = home.feedItems.orEmpty().filterNotNull()
            // Done once the home section is the target and some shown view is tagged with one of
            // its feed items.
            home.section?.remoteId == target.sectionId && page.isNotEmpty() &&
                home.window.decorView.allViews.any { it.isShown && (it.tag as? FeedItem)?.let(page::contains) == true }
        }
    }

    @Test
    fun firstLaunchHandsOverToTheStartPage() {
        // An activity that finishes in onCreate is not started or resumed.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "app_link")).create().get()
        assertTrue(home.isFinishing)
        // The started activity must be a screen other than the home screen itself.
        assertNotEquals(HomeCarouselActivity::class.java.name, nextStarted().component!!.className)
        // The hand-over must leave this preference set to true.
        assertTrue(manager.prefs.getBoolean("show_firstlaunch_smartlink_message", false))
    }

    @Test
    fun newIntentMovesToTheTargetTab() {
        manager.setFirstLaunchDone()
        val controller = open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup"))
        val flipper = controller.get().findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)

        controller.newIntent(HomeCarouselActivity.createIntent(app, "app_link", HomeCarouselActivity.NavTarget.ProfileTarget()))
        // ProfileTarget selects flipper child 4, and ContentGuideTarget selects child 2.
        assertEquals(4, flipper.displayedChild)
        controller.newIntent(HomeCarouselActivity.createIntent(app, "app_link", HomeCarouselActivity.NavTarget.ContentGuideTarget("new")))
        assertEquals(2, flipper.displayedChild)
    }
}
