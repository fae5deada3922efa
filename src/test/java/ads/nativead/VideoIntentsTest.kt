/*
 * Checks how a video item is routed to a player. The first test opens a recipes feed item through
 * openItem, then replays the captured intent into TvVideoActivity and checks that it loads the
 * item's h264URL and starts playing. The second test calls VideoIntents directly with a watch URL,
 * first without and then with the YouTube package installed. It checks the browser fallback, the
 * in-app YouTube player, a null result for a URL without a video id, and that startVideo with an
 * ftp URL starts nothing.
 */
package ads.nativead

import android.content.Intent
import android.content.pm.PackageInfo
import flipboard.activities.SectionActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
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
class VideoIntentsTest : AppTest() {

    @Test
    fun videoItemPlaysInTheAppsOwnPlayer() {
        val id = "flipboard/topic%2Frecipes"
        // The SectionActivity host is the context that openItem starts activities from, and
        // shadowOf(host) captures what was started.
        val host = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup().get()
        val section = FlipboardManager.instance.user.sectionById(id)
        SectionFetcher.fetch(section, false)
        waitFor(what = "recipes feed") { section.findItemById("food-5") != null }
        val video = section.findItemById("food-5")!!
        openItem(video.toValidItem()!!, section, 0, null, host, false, null, "layout")
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, intent.component?.className)
        assertEquals("food-5", intent.getStringExtra("extra_current_item"))

        // The captured intent is run through a real TvVideoActivity, so the test sees what the
        // player actually loads rather than only the intent's extras.
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, intent).setup().get()
        assertEquals(video.h264URL, player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.player!!.playWhenReady)
    }

    @Test
    fun youTubeAndBrokenLinksPickTheirOwnRoute() {
        val host = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(app, "flipboard/topic%2Fnews", "test", null, null, false, null)).setup().get()
        val item = FeedItem(FeedItem.TYPE_VIDEO).apply { id = "yt-1"; service = "youtube" }
        val watch = "https://www.youtube.com/watch?v=abc123"

        // Without the YouTube package installed, the builder falls back to a plain ACTION_VIEW of
        // the watch URL.
        val web = VideoIntents.buildVideoIntent(host, "sid", null, null, item, watch, "layout", true, false)!!
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(watch, web.dataString)

        // Once the package is registered, the same call yields YouTubePlayerActivity, with the v
        // parameter abc123 as the video id.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        val youTube = VideoIntents.buildVideoIntent(host, "sid", null, null, item, watch, "layout", true, false)!!
        assertEquals(YouTubePlayerActivity::class.java.name, youTube.component?.className)
        assertEquals("abc123", youTube.getStringExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID))
        assertEquals("yt-1", youTube.getStringExtra("extra_current_item"))
        // A watch URL with no v parameter produces no intent.
        assertNull(VideoIntents.buildVideoIntent(host, "sid", null, null, item, "https://www.youtube.com/watch", "layout", true, false))

        // An ftp URL is expected to leave nothing started.
        VideoIntents.startVideo(host, "sid", null, null, null, "ftp://example.com/clip", "layout", true, false)
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
