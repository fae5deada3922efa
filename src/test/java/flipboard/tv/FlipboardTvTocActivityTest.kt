/*
 * A Robolectric test of the TV table of contents, reached by a signed-in user. The test turns the
 * TV tab on, opens home from the launcher, and switches to the tab. It taps the button that opens
 * the contents, builds the started screen, and checks that one of the user's section titles
 * appears there and opens a section when tapped.
 */
package flipboard.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlipboardTvTocActivityTest : HomeTest() {

    /**
     * Collects the TextViews in this view's tree depth-first, this view included, so texts can be
     * found without knowing view ids.
     */
    private fun View.texts(): List<TextView> =
        (if (this is TextView) listOf(this) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: emptyList())

    @Test
    fun tvTabOpensTheTvTocWhichListsTheUsersSections() {
        signIn("mara")
        withTvTab {
            manager.setFirstLaunchDone()
            val home = open<HomeCarouselActivity>(launchApp()).get()
            // The fourth bottom-nav item (index 3) is the TV tab.
            home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
            val tocButton = app.getString(R.string.tv_home_open_toc)
            // The open-contents button is found by its string resource text and must actually be
            // shown, not just present in the tree.
            waitFor(what = "TV tab") { home.window.decorView.texts().any { it.text.toString() == tocButton && it.isShown } }
            home.window.decorView.texts().first { it.text.toString() == tocButton }.performClick()

            val intent = nextStarted()
            assertEquals(FlipboardTvTocActivity::class.java.name, intent.component!!.className)
            assertEquals("tv_home", intent.getStringExtra("extra_nav_from"))
            val toc = open<FlipboardTvTocActivity>(intent).get()
            // The tile expected is the first section of the signed-in user with a non-blank title.
            val title = manager.user.sections.mapNotNull { it.title }.first { it.isNotBlank() }
            waitFor(what = "section tiles") { toc.window.decorView.texts().any { it.text.toString() == title } }
            toc.window.decorView.texts().first { it.text.toString() == title }.performClick()
            assertEquals(SectionActivity::class.java.name, nextStarted().component!!.className)
        }
    }
}
