/*
 * Drives the app under Robolectric from sign-in to a topic page of the home carousel. It checks
 * that the page shows its header, and that the header's personalize button opens a dialog titled
 * for that topic. Views are found by walking the whole decor view tree, and each step polls with
 * waitFor, because pages, headers and dialogs appear only after asynchronous work.
 */
package topicheader

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.experiments2.NglExperiment
import flipboard.app.R
import flipboard.gui.HomeCarouselAdapter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The header over a topic page of the home carousel. */
@RunWith(RobolectricTestRunner::class)
class TopicHeaderViewTest : HomeTest() {

    /**
     * Pre-order flattening: the view itself comes first, then each child's subtree in turn, so a
     * leaf view gives a one-element list.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Gives the first view in that depth-first order that is a T and passes test; with the default
     * test, the first T found; null if there is none.
     */
    private inline fun <reified T : View> find(view: View, test: (T) -> Boolean = { true }): T? =
        all(view).filterIsInstance<T>().firstOrNull(test)

    /**
     * Resets the experiment toggle after each test so the value forced during the test does not
     * leak into the next one.
     */
    @After
    fun resetToggle() = NglExperiment.setNglToggle(null)

    @Test
    fun topicPageShowsItsHeaderAndPersonalizeOpensTheCustomizeSheet() {
        signIn("mara")
        NglExperiment.setNglToggle(true)
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(launchApp()).get()
        val root = home.window.decorView
        var pager: ViewPager? = null
        // Waits for a ViewPager with more than two pages, so topic pages beyond the first have
        // loaded; the predicate both stores the match and reports whether one was found.
        waitFor(what = "home pages") { pager = find<ViewPager>(root) { (it.adapter?.count ?: 0) > 2 }; pager != null }
        val adapter = pager!!.adapter as HomeCarouselAdapter
        // A topic without subsection tabs shows its header over the feed.
        val page = (1 until adapter.count).first { adapter.sectionAt(it)?.title == "Space" }
        // The header search below accepts only a shown header, so the pager must first move to
        // this page.
        pager!!.currentItem = page
        val topic = adapter.sectionAt(page)!!
        val title = { h: TopicHeaderView -> h.findViewById<TextView>(R.id.topic_header_tag).text.toString() }
        var header: TopicHeaderView? = null
        // Matching on the tag text keeps headers of other loaded pages from being picked.
        waitFor(what = "topic header") { header = find<TopicHeaderView>(root) { it.isShown && title(it).contains(topic.title!!) }; header != null }

        header!!.findViewById<View>(R.id.topic_header_personalize_button).performClick()
        // ShadowDialog tracks the most recently created dialog, so this passes only once the click
        // has produced a showing dialog.
        waitFor(what = "customize sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The sheet must hold a TextView whose text is customize_topic_title formatted with this
        // topic's title.
        assertNotNull(find<TextView>(ShadowDialog.getLatestDialog().window!!.decorView) {
            it.text.toString() == app.getString(R.string.customize_topic_title, topic.title) })
    }
}
