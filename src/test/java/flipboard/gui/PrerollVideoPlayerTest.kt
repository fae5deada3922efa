/*
 * Checks that opening a video item from a topic section makes the video player ask for a pre-roll
 * ad whose tag carries that section's targeting. A SectionActivity hosts the feed, and the item is
 * opened through openItem. The activity that call starts is then built from the host's next
 * started intent, so the player runs. The single recorded ad request is parsed as a URI, and its
 * query and custom parameters are compared with the item and the section.
 */
package flipboard.gui

import android.net.Uri
import com.google.ads.interactivemedia.v3.api.StandInIma
import flipboard.activities.SectionActivity
import flipboard.activities.TvVideoActivity
import flipboard.gui.section.openItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrerollVideoPlayerTest : AppTest() {

    @Test
    fun videoPlayerAsksForItsPrerollWithTheSectionsTargeting() {
        // The reset clears earlier requests, so requests.single() below sees only this test's ad
        // call and fails if the player asks more than once.
        StandInIma.reset()
        StandInIma.serve("*", """[{"id":"v1","media":"file:///preroll.mp4","durationMs":5000}]""")
        val id = "flipboard/topic%2Fspace"
        val host = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup().get()
        val section = FlipboardManager.instance.user.sectionById(id)
        SectionFetcher.fetch(section, false)
        waitFor(what = "space feed") { section.findItemById("space-4") != null }
        val video = section.findItemById("space-4")!!
        // Robolectric does not create the started activity by itself, so the next line builds it
        // from the host's next started intent.
        openItem(video.toValidItem()!!, section, 0, null, host, false, null, "layout")
        Robolectric.buildActivity(TvVideoActivity::class.java, shadowOf(host).nextStartedActivity).setup()

        waitFor(what = "pre-roll request") { StandInIma.requests.isNotEmpty() }
        val tag = Uri.parse(StandInIma.requests.single())
        assertEquals("/6499/flipboard/preroll", tag.getQueryParameter("iu"))
        assertEquals(video.sourceURL, tag.getQueryParameter("description_url"))
        // cust_params is itself a query string: splitting on & and then on the first = turns
        // pos=preroll&app=x into a map. A pair without = maps to itself on both sides.
        val params = tag.getQueryParameter("cust_params")!!.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("preroll", params["pos"])
        assertEquals(id, params["section_id"])
        assertEquals("flipboard", params["app"])
        // The topics must be the item's related topic tags joined with commas, in the order the
        // item lists them.
        assertEquals(video.relatedTopicTags.joinToString(","), params["topics"])
    }
}
