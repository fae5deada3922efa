/*
 * Tests how a group magazine invite link is handled. openInviteLink registers an invite token on
 * magazine m1 of the fake server, passes a view intent carrying that token through
 * FlipboardUrlHandler, and builds the SectionActivity it starts. The tests press the invite
 * sheet's buttons and check the server's contributors, the requests sent and the intents started.
 * A signed-out reader must be sent to login, and a stale invite must show an error while keeping
 * the sheet open. A MagazineInviteEvent posted on the event bus must file a magazine under a new
 * topic board that joins the owner's favorites.
 */
package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import androidx.core.view.allViews
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.InviteSheetView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.AppSettings
import flipboard.service.FlipboardUrlHandler
import flipboard.service.MagazineInviteEvent
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupMagazineInvitesTest : HomeTest() {

    /** Mara invites to m1; the invite link is opened the way the system hands it to the app. */
    private fun openInviteLink(token: String = "inv-t1"): SectionActivity {
        // Registers the token on m1, so an accept request can find it.
        server.edit { s -> s.magazines.getValue("m1").invites[token] = "101" }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.com/@mara/m1?inviteToken=$token"))
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup()
        return open<SectionActivity>(nextStarted()).get()
    }

    /**
     * Drains every intent started from the application so far, so each call returns only the
     * intents started since the last call.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun FlipboardActivity.inviteSheet(): InviteSheetView? =
        bottomSheet.sheetView as? InviteSheetView

    /**
     * single fails unless exactly one button on the sheet carries that text.
     */
    private fun InviteSheetView.button(text: Int) =
        allViews.filterIsInstance<Button>().single { it.text == context.getString(text) }

    @Test
    fun joiningFromTheInviteSheetMakesAContributor() {
        signIn("kofi")
        manager.setFirstLaunchDone()
        val activity = openInviteLink()
        waitFor(what = "invite sheet") { activity.inviteSheet() != null }
        activity.inviteSheet()!!.button(R.string.gui_invite_sheet_accept).performClick()

        // The sheet closing marks the accept as finished.
        waitFor(what = "invite accepted") { !activity.bottomSheet.isSheetShowing }
        // Accepting must not take the not-now path back to the start screen.
        assertTrue(started().none { it.getStringExtra("flipboard_nav_from") == "group_magazine_not_now" })
        // After the accept, the server must list 104 among m1's contributors.
        assertTrue(server.read { s -> "104" in s.magazines.getValue("m1").contributors })
        val accept = server.requests("curator/acceptContributorInvite").single()
        // The single accept request must carry both the magazine id and the token.
        assertTrue(accept.params().containsAll(listOf("m1", "inv-t1")))

        // An answer made before the accept reached the server still carries the invite: it is not offered again.
        server.edit { s -> s.magazines.getValue("m1").contributors.remove("104") }
        // Waiting for fetches to stop first means the FetchEnded counted below comes from the
        // refresh started here.
        waitFor(what = "fetches ended") { !activity.section.isFetching }
        // test() subscribes at this point, so only events from now on are counted.
        val ended = activity.section.itemEventBus.events().filter { it is Section.SectionItemEvent.FetchEnded }.test()
        assertTrue(SectionFetcher.refresh(activity.section, false, false))
        waitFor(what = "refresh ended") { ended.valueCount() > 0 }
        // Idling lets any sheet that the refreshed answer would show be posted before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.inviteSheet() == null && !activity.bottomSheet.isSheetShowing)
    }

    @Test
    fun notNowGoesBackToTheStart() {
        signIn("kofi")
        manager.setFirstLaunchDone()
        val activity = openInviteLink()
        waitFor(what = "invite sheet") { activity.inviteSheet() != null }
        activity.inviteSheet()!!.button(R.string.gui_invite_sheet_decline).performClick()

        val home = started().single { it.getStringExtra("flipboard_nav_from") == "group_magazine_not_now" }
        // CLEAR_TASK must be set, so the start screen replaces the task instead of stacking on top
        // of it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Declining must send no accept request and leave m1's contributors unchanged.
        assertTrue(server.requests("curator/acceptContributorInvite").isEmpty())
        assertFalse(server.read { s -> "104" in s.magazines.getValue("m1").contributors })
    }

    @Test
    fun aSignedOutReaderIsSentToLoginFirst() {
        manager.setFirstLaunchDone()
        val activity = openInviteLink()
        // With no one signed in, the section screen finishes itself.
        waitFor(what = "login for the invite") { activity.isFinishing }
        // Some started intent must ask for the invite dialog to be shown afterwards.
        assertTrue(started().any { it.getBooleanExtra("extra_show_invite_dialog", false) })
    }

    @Test
    fun aStaleInviteShowsTheErrorAndKeepsTheSheet() {
        signIn("kofi")
        manager.setFirstLaunchDone()
        val activity = openInviteLink()
        waitFor(what = "invite sheet") { activity.inviteSheet() != null }
        // Clearing m1's invites after the sheet appears makes the accept refer to a token the
        // server no longer knows.
        server.edit { s -> s.magazines.getValue("m1").invites.clear() }
        activity.inviteSheet()!!.button(R.string.gui_invite_sheet_accept).performClick()

        // The error dialog is found as the fragment tagged accept_invite.
        waitFor(what = "error dialog") { activity.supportFragmentManager.findFragmentByTag("accept_invite") != null }
        assertTrue(activity.bottomSheet.isSheetShowing)
        assertFalse(server.read { s -> "104" in s.magazines.getValue("m1").contributors })
    }

    @Test
    fun aMagazineInviteEventFilesTheMagazineUnderANewTopicBoard() {
        signIn("mara")
        manager.setFirstLaunchDone()
        open<HomeCarouselActivity>(HomeCarouselActivity.createIntent(app, "startup")).get()
        // The event asks for magazine m2 to be filed under the gadgets topic.
        AppSettings.eventBus.post(MagazineInviteEvent(manager.user, "flipboard/magazine%2Fm2", "flipboard/topic%2Fgadgets", "inv-2"))

        // The board must be owned by 101, rooted at the gadgets topic, and hold m2.
        waitFor(what = "board holding the magazine") {
            server.read { s -> s.boards.values.any { it.ownerUid == "101" && it.rootTopic == "flipboard/topic%2Fgadgets" && "flipboard/magazine%2Fm2" in it.magazines } }
        }
        // single also confirms that only one gadgets board exists.
        val board = server.read { s -> s.boards.values.single { it.rootTopic == "flipboard/topic%2Fgadgets" }.remoteId }
        // The new board must then be added to the favorites of 101.
        waitFor(what = "board on home") { server.read { s -> board in s.favoritesOf("101").sections } }
        // The associate_board usage event must report success as 1.
        waitFor(what = "usage") { usage("associate_board").any { it.str("success") == "1" } }
    }
}
