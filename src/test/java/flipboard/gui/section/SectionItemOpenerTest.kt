/*
 * Checks where openItem sends a tapped feed item. openFeed builds a SectionActivity for a topic
 * feed, fetches the user's section only when it has no items yet, and polls until items arrive.
 * open then hands one item to openItem with 3 pages since the last ad and the nav-from value
 * "layout", and returns the intent Robolectric recorded, or null when nothing was started. The
 * tests cover an article, a promoted picture, a video, a section link and a section cover.
 */
package flipboard.gui.section

import android.content.Intent
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.activities.TvVideoActivity
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionItemOpenerTest : AppTest() {

    private fun openFeed(topic: String): Pair<SectionActivity, Section> {
        // Topic ids carry the slash URL-encoded, so "technology" gives
        // "flipboard/topic%2Ftechnology", the same key the section is looked up by below.
        val id = "flipboard/topic%2F$topic"
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup().get()
        val section = FlipboardManager.instance.user.sectionById(id)
        // A fetch starts only when the section is still empty; either way waitFor polls until
        // items exist.
        if (section.items.isEmpty()) SectionFetcher.fetch(section, false)
        waitFor(what = "items of $topic") { section.items.isNotEmpty() }
        return activity to section
    }

    private fun open(activity: SectionActivity, section: Section, item: FeedItem, promoted: Boolean = false): Intent? {
        // toValidItem()!! fails the test when the item converts to null; the 3 and "layout" passed
        // here are what the tests read back as pages_since_last_ad and EXTRA_NAV_FROM.
        openItem(item.toValidItem()!!, section, 3, null, activity, false, null, "layout", promoted)
        // Takes the next recorded start off the shadow's queue, so each call sees only the start
        // that openItem just made.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun articleOpensInTheDetailScreenWithItsUrl() {
        val (activity, section) = openFeed("technology")
        val item = section.items.first { it.id == "tech-1" }
        val intent = open(activity, section, item)!!
        assertEquals(DetailActivity::class.java.name, intent.component?.className)
        assertEquals(3, intent.getIntExtra("pages_since_last_ad", -1))
        assertEquals("layout", intent.getStringExtra(DetailActivity.EXTRA_NAV_FROM))

        // The detail screen is built from the very intent openItem produced, so the check covers
        // the extras as they arrive.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        val webView = detail.findViewById<android.webkit.WebView>(flipboard.app.R.id.web_view)
        assertEquals(item.sourceURL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun promotedPictureCarriesItsPlacement() {
        val (activity, section) = openFeed("photography")
        val picture = section.items.first { it.id == "photo-3" }
        val intent = open(activity, section, picture, promoted = true)!!
        assertEquals(DetailActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("extra_item_promoted", false))
        assertEquals(3, intent.getIntExtra("pages_since_last_ad", -1))
    }

    @Test
    fun videoGoesToThePlayerAndSectionLinksToTheirSection() {
        val (activity, section) = openFeed("space")
        val video = section.items.first { it.id == "space-4" }
        val player = open(activity, section, video)!!
        assertEquals(TvVideoActivity::class.java.name, player.component?.className)
        assertEquals(video.h264URL, player.getStringExtra("extra_video_url"))

        val link = JsonUtils.fromJson("""{"type":"section","id":"section-science","title":"Science",
            "section":{"remoteid":"flipboard/topic%2Fscience","title":"Science","feedType":"topic"}}""", FeedItem::class.java)!!
        // The link's nested section remoteid becomes extra_section_id, and nav-from here is
        // "section_item" rather than the "layout" passed to open.
        val sectionIntent = open(activity, section, link)
        assertEquals(SectionActivity::class.java.name, sectionIntent?.component?.className)
        assertEquals("flipboard/topic%2Fscience", sectionIntent?.getStringExtra("extra_section_id"))
        assertEquals("section_item", sectionIntent?.getStringExtra("extra_nav_from"))

        val cover = FeedItem(FeedItem.TYPE_SECTION_COVER).apply { id = "cover-1" }
        // A section cover starts no activity, so open returns null.
        assertNull(open(activity, section, cover))
    }
}
