/*
 * Checks the video player's list of further videos from the same section. Each test fetches a
 * topic section from the stub server and builds a section screen as host. It opens one item
 * through openItem and builds the player from the intent that the host started. The list must hold
 * three entries: the opened video at position 0, a header at 1, and at 2 either the next video's
 * row or, when the opened item is last, a no-more-videos holder. Tapping the next row starts a
 * fresh player for that video.
 */
package app.feedui

import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.activities.TvVideoActivity
import flipboard.app.R
import flipboard.gui.section.openItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Item

@RunWith(RobolectricTestRunner::class)
class SectionVideoListTest : AppTest() {

    @Test
    fun playerListsTheNextVideosOfTheSectionAndPlaysATappedOne() {
        // Adds a fifth space video, which the test expects as the entry after space-4.
        server.edit { s ->
            s.items["space-5"] = Item("space-5", "video", "Docking, frame by frame").apply {
                videoUrl = "{base}videos/space-5.mp4"
                // Seconds: 125 s is 2 min 5 s, shown below as "02:05".
                duration = 125
                topics = listOf("flipboard/topic%2Fspace")
                authorUid = "101"
                // Epoch seconds: 800 minutes, that is 48,000 s, before now.
                dateCreated = System.currentTimeMillis() / 1000 - 800 * 60
            }
        }
        val id = "flipboard/topic%2Fspace"
        val section = FlipboardManager.instance.user.sectionById(id)
        // The fetch completes asynchronously, so the wait below polls until the added item is in
        // the section.
        SectionFetcher.fetch(section, false)
        waitFor(what = "space feed") { section.findItemById("space-5") != null }
        val host = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup().get()
        // Opening a video item makes the host start the player, and that started intent is
        // replayed into a new TvVideoActivity.
        openItem(section.findItemById("space-4")!!.toValidItem()!!, section, 0, null, host, false, null, "layout")
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        val list = player.videoList!!.recyclerView
        // Three entries expected: the opened video, the header and one more.
        waitFor(what = "video list") { list.adapter!!.itemCount == 3 }
        // RecyclerView creates view holders only after measure and layout; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1800)
        assertTrue(list.findViewHolderForAdapterPosition(0) is VideoItemViewHolder)
        val header = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.player_feed_header_title)
        assertEquals("More videos from Space", header.text.toString())
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("Docking, frame by frame", row.findViewById<TextView>(R.id.player_item_video_title).text.toString())
        assertEquals("02:05", row.findViewById<TextView>(R.id.player_item_playback_duration).text.toString())

        // The tap must start another player activity for space-5 with the native-player flag on.
        row.performClick()
        val next = shadowOf(player).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, next.component?.className)
        assertTrue(next.getStringExtra("extra_video_url")!!.endsWith("videos/space-5.mp4"))
        assertTrue(next.getBooleanExtra("extra_native_player_flag", false))
    }

    @Test
    fun aLastVideoSaysThereAreNoMore() {
        val id = "flipboard/topic%2Frecipes"
        val section = FlipboardManager.instance.user.sectionById(id)
        SectionFetcher.fetch(section, false)
        waitFor(what = "recipes feed") { section.findItemById("food-5") != null }
        val host = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup().get()
        // food-5 is opened as the recipes section's last video, so nothing can follow it.
        openItem(section.findItemById("food-5")!!.toValidItem()!!, section, 0, null, host, false, null, "layout")
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = player.videoList!!.recyclerView
        waitFor(what = "video list") { list.adapter!!.itemCount == 3 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1800)
        // Position 2 holds the end-of-list holder instead of a video row.
        assertEquals("NoMoreVideosViewHolder", list.findViewHolderForAdapterPosition(2)!!.javaClass.simpleName)
    }
}
