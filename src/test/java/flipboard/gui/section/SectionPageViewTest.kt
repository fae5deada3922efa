/*
 * Finds the header toolbar of a flip page in the science topic and checks its follow action. pages
 * walks the view tree for SectionPageViews. The test polls until one header toolbar has a
 * menu_follow item and checks that item's title against the section name. It then runs that item
 * and waits until the user follows the section.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The header of a flip page: the section toolbar and its menu. */
@RunWith(RobolectricTestRunner::class)
class SectionPageViewTest : HomeTest() {

    /**
     * Depth-first; a SectionPageView is returned without looking inside it for nested pages.
     */
    private fun pages(view: View): List<SectionPageView> = when (view) {
        is SectionPageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { pages(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun pageHeaderShowsTheSectionMenuAndFollowsFromIt() {
        signIn("mara")
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, "flipboard/topic%2Fscience", "home", null, null, false, null)).setup().visible().get()
        var toolbar: FLToolbar? = null
        waitFor(what = "page header") {
            // takeIf drops toolbars whose menu has no follow item, so pages still without it are
            // skipped until a later poll.
            toolbar = pages(activity.window.decorView).firstNotNullOfOrNull { it.headerView?.toolbar?.takeIf { t -> t.menu.findItem(R.id.menu_follow) != null } }
            toolbar != null
        }
        val follow = toolbar!!.menu.findItem(R.id.menu_follow)
        // The section comes from the first page found, not necessarily the page whose toolbar
        // matched.
        val section = pages(activity.window.decorView).first().section
        assertTrue(follow.isVisible)
        assertEquals(app.getString(R.string.follow_with_name, section.title), follow.title.toString())
        assertFalse(manager.user.isFollowing(section))

        // Runs the follow item's action as a tap would; the follow itself is checked by polling.
        toolbar!!.menu.performIdentifierAction(R.id.menu_follow, 0)
        waitFor(what = "followed") { manager.user.isFollowing(section) }
    }
}
