/*
 * Uses the signed-in test user with the NGL toggle on. The fake server is held on a background
 * thread until the home carousel has built its cover stories page, and only then released. The
 * test then finds the RecyclerView whose SectionFeedAdapter contains the card, scrolls to that row
 * and waits for it to bind. From the card's visible suggestion rows it checks how many there are
 * and that none is already followed. It then follows the first suggestion with its button and
 * opens the last one by tapping it.
 */
package flipboard.gui.community

import android.view.View
import android.widget.ViewFlipper
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.cards.SectionFeedAdapter
import app.cards.ViewType
import app.cards.viewType
import app.experiments2.NglExperiment
import app.follow.FollowSuggestionView
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.HomeCarouselAdapter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** The recommended-topics card of the cover stories feed. */
@RunWith(RobolectricTestRunner::class)
class FollowDiscoveryListViewTest : HomeTest() {

    @Test
    fun followingASuggestedTopicFollowsItAndTapOpensIt() {
        signIn("mara")
        manager.setFirstLaunchDone()
        NglExperiment.setNglToggle(true)
        // The server answers nothing until the cover stories page is built, so the foreground refresh of them is
        // still under way then, as on a cold start with a slow network.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The thread enters server.edit, signals held and blocks until release. held.await() makes
        // sure the server is blocked before the activity starts.
        thread { server.edit { held.countDown(); release.await() } }
        held.await()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup")).setup().visible().get()
        try {
            waitFor(what = "cover stories page") {
                home.window.decorView.allViews.mapNotNull { (it as? ViewPager)?.adapter as? HomeCarouselAdapter }
                    .any { it.getPageAt(it.indexOfSection(manager.user.coverStories.sectionId)) != null }
            }
        } finally {
            // Released in finally, so the server thread does not stay blocked when the wait fails.
            release.countDown()
        }
        lateinit var list: RecyclerView
        // list is assigned inside the wait lambda when a list holding the card is found, which
        // also ends the wait.
        waitFor(what = "recommended topics card") {
            home.window.decorView.allViews.filterIsInstance<RecyclerView>()
                .firstOrNull { (it.adapter as? SectionFeedAdapter)?.getItemsSnapshot()?.any { row -> row.viewType == ViewType.RECOMMENDED_TOPICS_CARD } == true }
                ?.also { list = it } != null
        }
        val position = (list.adapter as SectionFeedAdapter).getItemsSnapshot().indexOfFirst { it.viewType == ViewType.RECOMMENDED_TOPICS_CARD }
        // Scrolling gets the card's row bound, so findViewHolderForAdapterPosition can return it.
        list.scrollToPosition(position)
        var card: FollowDiscoveryListView? = null
        waitFor(what = "card bound") { (list.findViewHolderForAdapterPosition(position)?.itemView as? FollowDiscoveryListView)?.also { card = it } != null }
        // Only visible rows count; hidden suggestion views are skipped.
        val rows = card!!.allViews.filterIsInstance<FollowSuggestionView>().filter { it.visibility == View.VISIBLE }.toList()
        val titles = rows.map { it.item!!.title }
        // Between one and ten suggestions are expected.
        assertTrue(titles.isNotEmpty() && titles.size <= 10)
        // Technology, Space and News are treated as topics the user already follows, so none of
        // them may appear.
        assertTrue("followed topics are not suggested", titles.none { it == "Technology" || it == "Space" || it == "News" })

        val first = rows.first()
        val topicId = first.item!!.remoteId
        val button = first.findViewById<FollowButton>(R.id.follow_suggestion_follow_button)
        ((button.getChildAt(0) as ViewFlipper).currentView).performClick()
        // Following completes asynchronously, so the test waits for the user's section to report
        // isFollowed.
        waitFor(what = "topic followed") { manager.user.findSection(topicId)?.isFollowed() == true }

        rows.last().performClick()
        // Drains every intent started from the application, and the row tap must have started
        // SectionActivity among them.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == SectionActivity::class.java.name })
    }
}
