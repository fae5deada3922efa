/*
 * Drives the looping spotlight carousel of the explore tab on a paused main looper. An
 * ExploreTabAdapter is given one CarouselCard of three sections and returns a
 * LoopingCarouselPager, which is laid out at 1080 by 600. The test then advances the clock and
 * reads currentItem. It checks for a first slide at about two seconds, further slides every five
 * seconds, and no slide while a touch is held.
 */
package flipboard.gui.section.item

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import flipboard.activities.SectionActivity
import flipboard.gui.ExploreTabAdapter
import flipboard.json.JsonUtils
import flipboard.model.CarouselCard
import flipboard.model.ConfigSection
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoopingCarouselPagerTest : AppTest() {

    @Test
    fun spotlightSlidesAfterTwoThenEveryFiveSecondsAndPausesWhileTouched() {
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, "flipboard/topic%2Fspace", "test", null, null, false, null)).setup().get()
        // Each of the three sections has a brick image on the stub server, giving the pager
        // pictures to load.
        val sections = listOf("space", "food", "travel").map { topic ->
            JsonUtils.fromJson("""{"remoteid":"flipboard/topic%2F$topic","title":"$topic","brick":{"imageURL":"${server.baseUrl}img/topic-$topic.png?w=640&h=320"}}""", ConfigSection::class.java)!!
        }
        val adapter = ExploreTabAdapter(activity, null, "exploreSpotlight")
        adapter.items = listOf(CarouselCard().apply { this.sections = sections })
        val frame = FrameLayout(activity)
        val pager = adapter.getView(0, null, frame) as LoopingCarouselPager
        frame.addView(pager)
        activity.setContentView(frame)
        frame.measure(1080, 600); frame.layout(0, 0, 1080, 600)
        // Three sections give five pages in the pager's adapter.
        assertEquals(5, pager.adapter!!.count)

        // At 1.9 s the pager still shows page 1, and 0.2 s later it has moved to page 2.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(1, pager.currentItem)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(2, pager.currentItem)
        // Five more seconds bring one more slide, to page 3.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(3, pager.currentItem)

        val now = SystemClock.uptimeMillis()
        pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500f, 300f, 0))
        // While the touch is down, six seconds pass with no slide.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        assertEquals(3, pager.currentItem)
        pager.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500f, 300f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        // After the release and 5.1 s, one more slide must happen; either page 4 or a wrap back to
        // page 1 is accepted.
        assertTrue(pager.currentItem == 4 || pager.currentItem == 1)
    }
}
