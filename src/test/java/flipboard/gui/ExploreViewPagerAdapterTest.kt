package flipboard.gui

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.CarouselCard
import flipboard.service.FlipboardUrlHandler
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreViewPagerAdapterTest : HomeTest() {

    @Test
    fun contentGuideLinkOpensItsFolderTab() {
        manager.setFirstLaunchDone()
        // The tab=magazines query selects the second tab, so currentItem is expected to be 1.
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsearch?tab=magazines"))).setup()
        val home = open<HomeCarouselActivity>(nextStarted()).get()
        val page = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).getChildAt(2) as ViewGroup
        // Fixed path: the page's child 3, then its child 1, then that view's child 1 is the pager;
        // any change to the layout breaks these indices.
        val explore = (page.getChildAt(3) as ViewGroup).getChildAt(1) as ViewGroup
        val pager = explore.getChildAt(1) as ViewPager
        waitFor(what = "content guide tabs") { pager.adapter!!.count > 0 }

        val folders = server.read { s -> s.contentGuide.map { it["groupid"].asString } }
        // Each content guide group except exploreSpotlight becomes a tab; for example, three
        // groups including the spotlight give the two tabs NEW and MAGAZINES.
        assertEquals(folders.count { it != "exploreSpotlight" }, pager.adapter!!.count)
        assertEquals(listOf("NEW", "MAGAZINES"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals(1, pager.currentItem)

        pager.currentItem = 0
        // Searches only the page views the pager has attached at this moment.
        val lists = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<ListView>(R.id.explore_tab_list_view) }
        val first = lists.first { it.adapter.count > 0 && it.adapter.getItem(0) is CarouselCard }
        val carousel = first.adapter.getItem(0) as CarouselCard
        // The carousel holds as many sections as the spotlight group lists, and each of them has a
        // brick.
        assertEquals(server.read { s -> s.contentGuide.first { it["groupid"].asString == "exploreSpotlight" }.getAsJsonArray("sections").size() }, carousel.sections.size)
        assertTrue(carousel.sections.all { it.brick != null })

        // The first row whose item is a ConfigSection, which comes after the carousel card.
        val section = (0 until first.adapter.count).first { first.adapter.getItem(it) is flipboard.model.ConfigSection }
        first.adapter.getView(section, null, first).performClick()
        val opened = nextStarted()
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("explore_new", opened.getStringExtra("extra_nav_from"))
    }
}
