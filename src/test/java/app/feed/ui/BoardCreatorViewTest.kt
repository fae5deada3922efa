/*
 * Tests the board creator page of the home carousel for a signed-in user. The test opens home
 * aimed at the create-board target, waits for the page's BoardsRecyclerView, and reads its topic
 * titles from views with id g1. It then types a search, waits for the results to replace the
 * recommendations, and clicks a result row. That must start the custom magazine activity with the
 * topic's id and title.
 */
package app.feed.ui

import android.widget.TextView
import androidx.core.view.allViews
import flipboard.app.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The board creator, the last page of the home carousel. */
@RunWith(RobolectricTestRunner::class)
class BoardCreatorViewTest : HomeTest() {

    /**
     * Set inside the first wait, once the carousel has built the page; it is not ready before
     * then.
     */
    private lateinit var boards: BoardsRecyclerView

    /**
     * Reads the title text of each board row, recomputed on every call so that the waits see new
     * results.
     */
    private fun titles() = boards.allViews.filterIsInstance<TextView>().filter { it.id == R.id.g1 }.map { it.text.toString() }.toList()

    @Test
    fun aSearchedTopicStartsItsBoard() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java,
            HomeCarouselActivity.createIntent(app, "startup", HomeCarouselActivity.NavTarget.CreateBoardTarget())).setup().visible().get()
        waitFor(what = "board creator page") {
            // also() stores the view as a side effect, and the expression is true once a recycler
            // exists.
            home.window.decorView.allViews.filterIsInstance<BoardsRecyclerView>().firstOrNull()?.also { boards = it } != null
        }
        waitFor(what = "recommended topics") { "Sports" in titles() }

        home.window.decorView.allViews.filterIsInstance<FLSearchEditText>().single { it.id == R.id.board_creator_input }.setText("recipe")
        // Waiting for "Sports" to disappear ensures the list shows search results and not a mix
        // with the old recommendations.
        waitFor(what = "search results") { "Recipes" in titles() && "Sports" !in titles() }
        // findContainingItemView climbs from the title to its item view, so the whole row is
        // clicked, not only the text.
        boards.findContainingItemView(boards.allViews.filterIsInstance<TextView>().first { it.text == "Recipes" })!!.performClick()

        val board = nextStarted()
        assertEquals(CreateCustomMagazineActivity::class.java.name, board.component!!.className)
        // The topic id is passed in its encoded form, with the slash written as %2F.
        assertEquals("flipboard/topic%2Frecipes", board.getStringExtra("rootTopicId"))
        assertEquals("Recipes", board.getStringExtra("title"))
    }
}
