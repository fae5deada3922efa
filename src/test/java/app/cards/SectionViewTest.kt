package app.cards

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.experiments2.NglExperiment
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.test.SignedInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The vertical card feed of a section, as a reader who turned the vertical feed on sees it. */
@RunWith(RobolectricTestRunner::class)
class SectionViewTest : SignedInTest() {

    private lateinit var activity: SectionActivity
    private lateinit var list: RecyclerView
    private val adapter get() = list.adapter as SectionFeedAdapter
    private val rows get() = adapter.getItemsSnapshot()

    private fun open(sectionId: String, minRows: Int = 5) {
        NglExperiment.setNglToggle(true)
        activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, sectionId, "home", null, null, false, null)).setup().visible().get()
        waitFor(what = "feed of $sectionId") {
            find<RecyclerView>(activity.window.decorView) { it.adapter is SectionFeedAdapter }?.also { list = it } != null &&
                adapter.itemCount >= minRows
        }
    }

    private inline fun <reified T : View> find(view: View, noinline test: (T) -> Boolean = { true }): T? =
        find(view, T::class.java, test)

    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean): T? = when {
        type.isInstance(view) && test(type.cast(view)) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, test) }
        else -> null
    }

    /** The bound view of the first row that [test] picks, scrolled into view. */
    private fun rowView(test: (PackageItem) -> Boolean): View {
        val position = rows.indexOfFirst(test)
        assertTrue("row present", position >= 0)
        list.scrollToPosition(position)
        var view: View? = null
        waitFor(what = "row $position bound") { list.findViewHolderForAdapterPosition(position)?.itemView?.also { view = it } != null }
        return view!!
    }

    @Test
    fun pullToRefreshFetchesTheSectionAgain() {
        open("flipboard/topic%2Fspace")
        val before = server.requests("users/updateFeed").size
        val swipe = find<SwipeRefreshLayout>(list.rootView)!!
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor(what = "refetch") { server.requests("users/updateFeed").size > before && !swipe.isRefreshing }
    }

    @Test
    fun tappingACardOpensTheItem() {
        open("flipboard/topic%2Fspace")
        val card = rowView { it is GenericItem }
        card.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertTrue(started != null)
    }

    @Test
    fun likeOnACardTellsTheServer() {
        signIn()
        open("flipboard/topic%2Fspace")
        val card = rowView { it is GenericItem }
        card.findViewById<View>(R.id.item_action_bar_like).performClick()
        waitFor(what = "like request") { server.requests("social/like").isNotEmpty() }
    }

}
