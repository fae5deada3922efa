/*
 * Drives the magazine contributors screen against the stub server. Each test signs in, opens
 * magazine m1 in a section screen, waits for its metadata and then launches the contributors list
 * from that screen. Removing a contributor takes a long press and then the snackbar action, and
 * the row leaves the list at once. The server request is sent only when the screen pauses, so a
 * second tap on the same snackbar action (undo) can cancel it first. The last test checks that a
 * non-owner's long press is not handled and brings up no snackbar.
 */
package app.feedui

import android.view.View
import android.widget.ListView
import android.widget.TextView
import ads.nativead.ActivityUtil
import com.nispok.snackbar.SnackbarManager
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ContributorsFragmentTest : HomeTest() {

    /**
     * Set by openContributors and paused by the tests to send the pending removal, so
     * openContributors must run before any use.
     */
    private lateinit var screen: ActivityController<GenericFragmentActivity>

    /** Mara opens her magazine m1 and its contributors, as the magazine's menu does. */
    private fun openContributors(): ListView {
        signIn("mara")
        manager.setFirstLaunchDone()
        val magazine = open<SectionActivity>(SectionActivity.newIntent(app, "flipboard/magazine%2Fm1", "profile", null, null, false, null)).get()
        val section: Section = manager.user.findSection("flipboard/magazine%2Fm1")!!
        // The section's metadata loads after the activity starts, and the !! on magazineTarget
        // below depends on it being there.
        waitFor(what = "magazine meta") { section.meta.sectionItem != null }
        ActivityUtil.Magazine.openContributors(magazine, section.meta.magazineTarget!!, section.meta.authorUsername, section)
        screen = open(nextStarted())
        return screen.get().findViewById(R.id.contributors_list)
    }

    /**
     * Searches only the rows laid out as children, not every adapter item; single throws if no
     * row, or more than one row, shows that name.
     */
    private fun ListView.row(name: String): View = (0 until childCount).map { getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.contributor_name)?.text == name }

    private fun tapSnackbarAction() {
        val bar = SnackbarManager.getCurrentSnackbar()!!
        // The test treats child 1 of the current snackbar as its action button: the first tap
        // removes the contributor and a second tap on the same bar undoes it.
        bar.getChildAt(1).performClick()
    }

    @Test
    fun ownerRemovesAContributorWhenLeavingTheScreen() {
        val list = openContributors()
        assertEquals(4, list.adapter.count)
        list.row("Ines Holm").performLongClick()
        tapSnackbarAction()
        assertEquals(3, list.adapter.count)
        // The row is gone locally, but no removal request has reached the server yet.
        assertTrue(server.requests("curator/removeContributor").isEmpty())

        // Leaving the screen is what sends the deferred removal.
        screen.pause()
        waitFor(what = "contributor removed") { server.read { s -> "103" !in s.magazines.getValue("m1").contributors } }
        assertTrue(server.requests("curator/removeContributor").single().params().contains("103"))
    }

    @Test
    fun undoKeepsTheContributor() {
        val list = openContributors()
        list.row("Ines Holm").performLongClick()
        tapSnackbarAction()
        tapSnackbarAction()
        assertEquals(4, list.adapter.count)
        screen.pause()
        // The condition is already true, so the wait ends on its first check; the asserts below
        // then show that the pause sent nothing and '103' is still listed.
        waitFor { true }
        assertTrue(server.requests("curator/removeContributor").isEmpty())
        assertTrue(server.read { s -> "103" in s.magazines.getValue("m1").contributors })
    }

    @Test
    fun onlyTheOwnerCanRemove() {
        signIn("ines")
        manager.setFirstLaunchDone()
        val magazine = open<SectionActivity>(SectionActivity.newIntent(app, "flipboard/magazine%2Fm1", "profile", null, null, false, null)).get()
        val section = manager.user.findSection("flipboard/magazine%2Fm1")!!
        waitFor(what = "magazine meta") { section.meta.sectionItem != null }
        ActivityUtil.Magazine.openContributors(magazine, section.meta.magazineTarget!!, section.meta.authorUsername, section)
        val list = open<GenericFragmentActivity>(nextStarted()).get().findViewById<ListView>(R.id.contributors_list)
        // performLongClick returns false when no listener consumes the press, so a non-owner's row
        // ignores it.
        assertFalse(list.row("Ines Holm").performLongClick())
        assertEquals(null, SnackbarManager.getCurrentSnackbar()?.takeIf { it.isShowing })
    }
}
