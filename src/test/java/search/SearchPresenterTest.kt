/*
 * A Robolectric test of the search tab on the home screen. It opens the tab and waits for its
 * usage event. It then types a query and waits until results are listed and the server has
 * received a section search. Finally it opens the first result as a section.
 */
package search

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.ViewFlipper
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchPresenterTest : HomeTest() {

    @Test
    fun searchTabFindsSectionsAndOpensOne() {
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(launchApp()).get()
        // Index 2 in the bottom nav is the search tab, and the page at the same index in the
        // flipper holds its views.
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(2).performClick()
        val page = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).getChildAt(2) as ViewGroup
        waitFor(what = "search enter usage") { usage("enter").any { it.str("type") == "search" && it.str("nav_from") == "bottom_nav" } }

        (page.getChildAt(0) as EditText).setText("space")
        // The search box, and the result list inside a nested group, are found by child position,
        // so a layout reorder breaks these casts.
        val results = (page.getChildAt(3) as ViewGroup).getChildAt(0) as ListView
        waitFor(what = "search results") { results.visibility == View.VISIBLE && results.adapter.count > 0 && server.requests("social/sectionSearch").isNotEmpty() }
        // The query must appear among the last search request's query or form parameter values.
        assertEquals("space", server.requests("social/sectionSearch").last().params().first { it == "space" })

        results.performItemClick(results, 0, 0)
        val opened = nextStarted()
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        // The section opened from a result records "search" as its nav_from extra.
        assertEquals("search", opened.getStringExtra("extra_nav_from"))
    }
}
