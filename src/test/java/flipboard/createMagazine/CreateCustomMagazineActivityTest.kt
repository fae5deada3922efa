/*
 * Covers the create-magazine sheet, reached from the profile page's floating button or started
 * directly in board mode. openFromProfileFab signs in, marks first launch done, opens home on the
 * profile page, taps the button and opens the intent that was started. Creation goes to the test
 * server: success returns RESULT_OK with the new magazine_id, while a taken title shows an error
 * dialog and keeps the sheet open. Board mode adds a second page for picking sources before the
 * board is created and added to favorites, and pressing back with text entered asks before
 * discarding it.
 */
package flipboard.createMagazine

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import androidx.core.view.allViews
import android.widget.ViewFlipper
import androidx.appcompat.widget.SwitchCompat
import app.feed.ui.ProfileView
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CreateCustomMagazineActivityTest : HomeTest() {

    private fun openFromProfileFab(): CreateCustomMagazineActivity {
        signIn("mara")
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup", HomeCarouselActivity.NavTarget.ProfileTarget())).get()
        // The profile page is child index 4 of the bottom navigation flipper.
        val profile = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).getChildAt(4) as ProfileView
        profile.findViewById<View>(R.id.create_magazine_fab).performClick()
        return open<CreateCustomMagazineActivity>(nextStarted()).get()
    }

    @Test
    fun profileFabCreatesAPrivateMagazine() {
        val activity = openFromProfileFab()
        activity.findViewById<FLEditText>(R.id.title).setText("Night Skies")
        activity.findViewById<FLEditText>(R.id.description).setText("Stars and planets")
        // Turning privacy on should give the magazine a visibility of private on the server.
        activity.findViewById<SwitchCompat>(R.id.privacy_toggle).isChecked = true
        activity.findViewById<View>(R.id.create_button).performClick()

        // Creation finishes asynchronously, so the OK result is waited for.
        waitFor(what = "magazine created") { shadowOf(activity).resultCode == Activity.RESULT_OK }
        val created = server.read { s -> s.magazines.values.single { it.title == "Night Skies" } }
        assertEquals("private", created.visibility)
        assertEquals("Stars and planets", created.description)
        val result = shadowOf(activity).resultIntent
        assertEquals(created.remoteId, result.getStringExtra("magazine_id"))
        // A plain magazine's result carries no magazine_was_group extra at all, not even false.
        assertFalse(result.hasExtra("magazine_was_group"))
        assertTrue(manager.user.magazines.any { it.remoteid == created.remoteId })
    }

    @Test
    fun aTakenTitleShowsTheErrorAndKeepsTheSheet() {
        val activity = openFromProfileFab()
        // Reuses the title of a magazine the user already owns to trigger the duplicate-title
        // error.
        val taken = server.read { s -> s.magazinesOwnedBy(manager.user.uid).first().title }
        activity.findViewById<FLEditText>(R.id.title).setText(taken)
        activity.findViewById<View>(R.id.create_button).performClick()

        waitFor(what = "error dialog") { activity.supportFragmentManager.findFragmentByTag("error_creating_magazine") != null }
        // The result stays at its default, canceled, while the error dialog is shown.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun boardModeCreatesABoardFromPickedSources() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val host = open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup", HomeCarouselActivity.NavTarget.ProfileTarget())).get()
        CreateCustomMagazineActivity.start(host, CreateCustomMagazineActivity.MagazineType.Board, true, "home_carousel", 7)
        val activity = open<CreateCustomMagazineActivity>(nextStarted()).get()
        activity.findViewById<FLEditText>(R.id.title).setText("Space watch")
        // In board mode the first press moves the flipper to the source page instead of creating
        // anything.
        activity.findViewById<View>(R.id.create_button).performClick()
        val flipper = activity.findViewById<ViewFlipper>(R.id.view_flipper)
        assertEquals(1, flipper.displayedChild)
        // Takes the first checkbox on the source page; its tag is the section ID the board is
        // expected to hold.
        val source = (flipper.getChildAt(1) as android.view.ViewGroup).allViews.filterIsInstance<CheckBox>().first()
        source.performClick()
        activity.findViewById<View>(R.id.create_button).performClick()

        waitFor(what = "board created") { shadowOf(activity).resultCode == Activity.RESULT_OK }
        val board = server.read { s -> s.boards.values.single { it.title == "Space watch" } }
        // The board holds exactly the one picked section.
        assertEquals(listOf(source.tag as String), board.sections)
        assertEquals(board.remoteId, shadowOf(activity).resultIntent.getStringExtra("magazine_id"))
        // A new board is also added to the user's favorites on the server.
        assertTrue(server.read { s -> board.remoteId in s.favoritesOf(manager.user.uid).sections })
    }

    @Test
    fun backWithTextAsksBeforeDiscarding() {
        val activity = openFromProfileFab()
        activity.findViewById<FLEditText>(R.id.description).setText("draft")
        // With unsaved text, back shows a confirmation dialog and the activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }
}
