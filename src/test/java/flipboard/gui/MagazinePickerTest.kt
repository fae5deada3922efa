/*
 * Shares a text holding a link and a subject to ShareActivity and picks a magazine in its bottom
 * sheet. row() finds an item title text view by its text and returns that view's grandparent,
 * which is the clickable row. After the click the test waits for server magazine m2 to hold a flip
 * captioned with the subject. It then checks that the social/compose request carried the link,
 * that a toast names the magazine, and that the share screen finishes.
 */
package flipboard.gui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.allViews
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.test.HomeTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Flipping into a magazine from the picker sheet, here for a link shared to the app. */
@RunWith(RobolectricTestRunner::class)
class MagazinePickerTest : HomeTest() {

    @Test
    fun aSharedLinkIsFlippedIntoThePickedMagazine() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val share = Intent(Intent.ACTION_SEND).setClassName(app, ShareActivity::class.java.name).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Worth a look https://example.com/desks/quiet")
            .putExtra(Intent.EXTRA_SUBJECT, "My new desk")
        val activity = open<ShareActivity>(share).get()
        fun row(title: String): View? = activity.bottomSheet.allViews.filterIsInstance<TextView>()
            .firstOrNull { it.id == R.id.flip_ui_item_title && it.text == title }?.let { it.parent.parent as View }
        waitFor(what = "magazines in the picker") { row("Desk Gear") != null }
        // Looking Up is listed and Cook This is not, so the picker does not show every magazine on
        // the server.
        assertTrue(row("Looking Up") != null && row("Cook This") == null)
        row("Desk Gear")!!.performClick()

        // The share subject becomes the flip's caption, and the picked magazine is stored as m2 on
        // the server.
        waitFor(what = "flipped") { server.read { s -> s.magazines.getValue("m2").flips.any { it.caption == "My new desk" } } }
        assertTrue(server.requests("social/compose").single().params().any { "example.com/desks/quiet" in it })
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Desk Gear"))
        waitFor(what = "share screen closed") { activity.isFinishing }
    }
}
