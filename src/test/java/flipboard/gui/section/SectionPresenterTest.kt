/*
 * Opens the technology topic and polls until a FlipView holds clickable item cards. It then taps
 * the first card and checks that a DetailActivity starts for that card's item, with nav-from
 * "layout". cards and findFlip are depth-first searches over the view tree.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.model.FeedItem
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The flip-page reader a section opens in when the vertical feed is off. */
@RunWith(RobolectricTestRunner::class)
class SectionPresenterTest : AppTest() {

    private fun cards(view: View): List<View> = when {
        // A card is a view tagged with a FeedItem that is not a section cover and has a click
        // listener; a match ends the search along that branch, so cards nested inside a card are
        // not collected.
        view.tag is FeedItem && !(view.tag as FeedItem).isSectionCover && view.hasOnClickListeners() -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { cards(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun flipPagesShowTheFeedAndATapOpensTheItem() {
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, "flipboard/topic%2Ftechnology", "home", null, null, false, null)).setup().visible().get()
        var flip: FlipView? = null
        waitFor(what = "flip pages") {
            // The FlipView is searched again on each poll, since a search may run before the pages
            // exist.
            flip = activity.window.decorView.let { root -> findFlip(root) }
            flip != null && cards(flip!!).isNotEmpty()
        }
        val card = cards(flip!!).first()
        card.performClick()
        val started = shadowOf(activity).nextStartedActivity!!
        assertEquals(DetailActivity::class.java.name, started.component?.className)
        // The item id extra must match the FeedItem in the tapped card's tag.
        assertEquals((card.tag as FeedItem).id, started.getStringExtra(DetailActivity.EXTRA_ITEM_ID))
        assertEquals("layout", started.getStringExtra(DetailActivity.EXTRA_NAV_FROM))
    }

    private fun findFlip(view: View): FlipView? = when (view) {
        is FlipView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findFlip(view.getChildAt(it)) }
        else -> null
    }
}
