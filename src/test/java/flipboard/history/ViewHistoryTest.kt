/*
 * Drives the view history screen and its database end to end. Items are opened through the app's
 * openItem path, and rows are then read straight from ViewHistoryDatabase on a worker thread. The
 * checks cover newest-first order, moving a reopened item to the top, the video filter, clearing
 * with its usage event, trimming to the configured size, and which kinds of item get recorded.
 * Each test starts from an empty history, and the helpers find views by walking the activity's
 * view tree rather than by fixed ids.
 */
package flipboard.history

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.viewhistory.ViewHistoryEntity
import flipboard.app.R
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewHistoryTest : AppTest() {

    /**
     * Runs before every test so that rows left by an earlier test never show. inBackground keeps
     * the database call off the main thread.
     */
    @Before
    fun emptyHistory() = inBackground { ViewHistoryDatabase.instance.clearAllTables() }

    @Test
    fun openedItemsAreListedNewestFirstFilteredByTypeAndCleared() {
        val history = openHistory()
        waitFor(what = "empty state") { emptyState(history).visibility == View.VISIBLE }

        val space = fetch("flipboard/topic%2Fspace")
        open(space, "space-1", history)
        // Views are timed in whole seconds (timeViewedSeconds). Waiting over a second gives the
        // next open a strictly later time, so the order is fixed.
        Thread.sleep(1100)
        open(space, "space-4", history)
        waitFor(what = "two rows") { rows().size == 2 }

        // A fresh activity is built so that its list is loaded from the rows now stored.
        val again = openHistory()
        waitFor(what = "newest first") { titles(again) == listOf("Video: a sunrise seen from orbit", "A new moon for an old planet") }

        // Opening the older one again moves it to the top.
        Thread.sleep(1100)
        // Child 1 is the older item, space-1, as the order checked just above shows.
        list(again).getChildAt(1).performClick()
        waitFor(what = "reopened item first") { rows().map { it.id } == listOf("space-1", "space-4") }

        // The search button shows the type choices. Back returns to the unfiltered list of both
        // items.
        button(again, R.string.view_history_search).performClick()
        textView(again, R.string.view_history_type_videos).performClick()
        waitFor(what = "videos only") { titles(again) == listOf("Video: a sunrise seen from orbit") }
        button(again, R.string.section_toolbar_back).performClick()
        waitFor(what = "all items again") { titles(again).size == 2 }

        // Clearing asks first, so the alert's positive button has to be pressed before the rows
        // go.
        button(again, R.string.view_history_clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "cleared") { emptyState(again).visibility == View.VISIBLE && rows().isEmpty() }
        // Usage events reach the stub server asynchronously, so this waits for one whose
        // event_data type names the confirmed clear.
        waitFor(what = "clear usage") {
            server.usageEvents().any { it["event_data"]?.asJsonObject?.get("type")?.asString == "clear_view_history_confirmed" }
        }
    }

    @Test
    fun onlyTheNewestItemsAreKept() {
        val limit = AppConfig.instance.historyMaxItemCount
        val item = fetch("flipboard/topic%2Ftechnology").items.first { it.id == "tech-1" }
        val entity = ViewHistoryEntity.fromFeedItem(item)!!
        inBackground {
            runBlocking {
                val dao = ViewHistoryDatabase.instance.viewHistoryDao()
                // Inserts limit + 1 rows timed 1 to limit + 1. With a limit of 3, for example,
                // item-1 to item-4 go in, and item-4, item-3, item-2 stay, newest first.
                for (i in 1..limit + 1) dao.insert(entity.copy(id = "item-$i", timeViewedSeconds = i.toLong()))
            }
        }
        val kept = rows()
        assertEquals(limit, kept.size)
        assertEquals("item-${limit + 1}", kept.first().id)
        // item-1 is the only one dropped, being the oldest.
        assertEquals("item-2", kept.last().id)
    }

    @Test
    fun itemsOfOtherKindsAreNotRecorded() {
        val photo = fetch("flipboard/topic%2Fphotography")
        val history = openHistory()
        open(photo, "photo-3", history)
        open(photo, "photo-1", history)
        waitFor(what = "the post recorded") { rows().isNotEmpty() }
        // Of the two photography items opened, only photo-1 may be stored.
        assertEquals(listOf("photo-1"), rows().map { it.id })
    }

    /**
     * launch only starts an intent from the host. The shadow captures that intent, and the real
     * history activity is then built from it.
     */
    private fun openHistory(): ViewHistoryActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ViewHistoryActivity.launch(host, "profile_icon_button")
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ViewHistoryActivity::class.java, intent).setup().get()
    }

    private fun fetch(sectionId: String): Section {
        val section = FlipboardManager.instance.user.sectionById(sectionId)
        SectionFetcher.fetch(section, false)
        waitFor(what = "items of $sectionId") { section.items.isNotEmpty() && !section.isFetching }
        return section
    }

    private fun open(section: Section, itemId: String, activity: ViewHistoryActivity) {
        val item: FeedItem = section.items.first { it.id == itemId }
        // The history activity stands in as the context that opens the item.
        openItem(item.toValidItem()!!, section, 0, null, activity, false, null, "layout")
    }

    private fun rows(): List<ViewHistoryEntity> {
        var rows = emptyList<ViewHistoryEntity>()
        // The thread cannot return a value, so the result is written to a captured var. The join
        // in inBackground makes the value ready before it is returned.
        inBackground { rows = runBlocking { ViewHistoryDatabase.instance.viewHistoryDao().getItems(0, true, 1000) } }
        return rows
    }

    /**
     * Kotlin's run scope function is used here, not Thread.run: the block runs on a new thread
     * while the caller waits in join.
     */
    private fun inBackground(block: () -> Unit) = Thread(block).run { start(); join() }

    private fun root(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content)

    private fun list(activity: Activity): RecyclerView = views(root(activity)).filterIsInstance<RecyclerView>().first()

    /**
     * The empty-state view is the one whose id is R.id.S3.
     */
    private fun emptyState(activity: Activity): View = views(root(activity)).first { it.id == R.id.S3 }

    private fun titles(activity: Activity): List<String> {
        val list = list(activity)
        // A hidden list counts as showing no titles, so an empty history gives an empty list here.
        if (list.visibility != View.VISIBLE) return emptyList()
        // Only the list's current child views are read, so rows that are not laid out are left
        // out.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.view_history_item_title).text.toString() }
    }

    /**
     * Toolbar buttons carry no text, so they are matched by content description against the string
     * resource.
     */
    private fun button(activity: Activity, description: Int): ImageButton =
        views(root(activity)).filterIsInstance<ImageButton>().first { it.contentDescription == activity.getString(description) }

    private fun textView(activity: Activity, text: Int): TextView =
        views(root(activity)).filterIsInstance<TextView>().first { it.text.toString() == activity.getString(text) }

    /**
     * Pre-order walk of the whole tree, with the root first. For example, a group holding two
     * TextViews gives [group, text1, text2].
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
