/*
 * Tests following a contributor from the signed-in user's magazine m1. inesButton signs in, can
 * follow an extra topic, opens the magazine, waits for its metadata and opens the contributors
 * screen, then returns the follow button from the matching contributor's row. The button's first
 * child is a ViewFlipper whose displayed child shows the follow state, 0 before following and 1
 * after, and tap() clicks whichever child is shown. Unfollowing asks for confirmation through a
 * dialog fragment, and unfollowing the user's only followed section is refused with a toast.
 */
package flipboard.gui

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ads.nativead.ActivityUtil
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FollowButtonTest : HomeTest() {

    /**
     * Set by inesButton; unfollowDialog looks up the dialog fragment on this screen, so inesButton
     * must run first.
     */
    private lateinit var screen: GenericFragmentActivity

    /** The follow button of Ines's row on the contributors screen of Mara's magazine m1. */
    private fun inesButton(alsoFollowing: String? = null): FollowButton {
        signIn("mara")
        manager.setFirstLaunchDone()
        // Following an extra topic gives the user a second followed section; without it the last
        // test shows that unfollowing is refused.
        alsoFollowing?.let { manager.user.addSection(manager.user.getOrCreateSection(it, "topic", null, "flipboard", null, false), null) }
        val magazine = open<SectionActivity>(SectionActivity.newIntent(app, "flipboard/magazine%2Fm1", "profile", null, null, false, null)).get()
        val section = manager.user.findSection("flipboard/magazine%2Fm1")!!
        // The contributors screen needs the magazine target and author from meta, and these are
        // filled asynchronously.
        waitFor(what = "magazine meta") { section.meta.sectionItem != null }
        ActivityUtil.Magazine.openContributors(magazine, section.meta.magazineTarget!!, section.meta.authorUsername, section)
        screen = open<GenericFragmentActivity>(nextStarted()).get()
        val list = screen.findViewById<ListView>(R.id.contributors_list)
        // single() requires exactly one listed row with that contributor name and throws
        // otherwise.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.contributor_name)?.text == "Ines Holm" }
        return row.findViewById(R.id.follow_button)
    }

    private val FollowButton.flipper get() = getChildAt(0) as ViewFlipper

    /**
     * Clicks the child currently displayed, so the same call follows or unfollows depending on the
     * state.
     */
    private fun FollowButton.tap() = (flipper.currentView).performClick()

    /**
     * Reads the server's state rather than the local user, so it shows what was actually sent.
     */
    private fun following() = server.read { s -> "103" in s.accounts.getValue("101").followingUsers }

    private fun unfollowDialog(): AlertDialog {
        waitFor(what = "unfollow dialog") { screen.supportFragmentManager.findFragmentByTag("unfollow_confirmation") != null }
        // The fragment's dialog is an AlertDialog, so its buttons can be pressed directly.
        return (screen.supportFragmentManager.findFragmentByTag("unfollow_confirmation") as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun followingAPersonFollowsThemOnTheServer() {
        val button = inesButton()
        assertEquals(0, button.flipper.displayedChild)
        button.tap()

        waitFor(what = "follow sent") { following() }
        assertEquals(1, button.flipper.displayedChild)
        assertTrue(manager.user.isFollowing(button.section))
    }

    @Test
    fun unfollowWaitsForTheConfirmation() {
        val button = inesButton(alsoFollowing = "flipboard/topic%2Fspace")
        button.tap()
        waitFor(what = "follow sent") { following() }

        button.tap()
        // The negative button dismisses the dialog without unfollowing, so the user still follows.
        unfollowDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(manager.user.isFollowing(button.section))

        button.tap()
        unfollowDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "unfollow sent") { !following() }
        assertFalse(manager.user.isFollowing(button.section))
        assertEquals(0, button.flipper.displayedChild)
    }

    @Test
    fun theLastSectionCannotBeUnfollowed() {
        val button = inesButton()
        button.tap()
        waitFor(what = "follow sent") { following() }

        button.tap()
        // With no extra topic, this contributor is the only followed section, so the minimum rule
        // blocks the unfollow and the server still records the follow.
        assertEquals(screen.getString(R.string.sections_minimum_message), ShadowToast.getTextOfLatestToast())
        assertTrue(manager.user.isFollowing(button.section))
        assertTrue(following())
    }
}
