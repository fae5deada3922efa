/*
 * Covers two actions on a user profile opened while signed in as "mara": the magazines list
 * reached through GenericFragmentActivity, and the follower metric reached through ActionHandler.
 * Both tests wait for the profile section to load before acting. They then check either the screen
 * text and the next started activity, or the request the stub server received.
 */
package flipboard.gui.section

import ads.nativead.ActionHandler
import android.view.View
import android.widget.TextView
import androidx.core.view.allViews
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionMagazinesFragmentTest : HomeTest() {

    /**
     * Searches the whole view tree and returns the first TextView whose text equals the given
     * string, or null.
     */
    private fun View.text(text: String): TextView? = allViews.filterIsInstance<TextView>().firstOrNull { it.text == text }

    /** A profile's magazines, opened with the intent its header's magazine count sends. */
    @Test
    fun aProfilesMagazinesAreListedAndOpen() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val id = "flipboard/user%2F102"
        open<SectionActivity>(SectionActivity.newIntent(app, id, "profile", null, null, false, null))
        // The magazines screen is opened only after the profile's sidebar groups have arrived.
        waitFor(what = "profile loaded") { manager.user.findSection(id)?.sidebarGroups?.isNotEmpty() == true }
        val screen = open<GenericFragmentActivity>(GenericFragmentActivity.createIntent(app, "Magazines", GenericFragmentActivity.TYPE_SECTION_MAGAZINES, "profile")
            .putExtra(GenericFragmentActivity.EXTRA_SECTION_ID, id)).get()
        waitFor(what = "magazines listed") { screen.window.decorView.text("Cook This") != null }
        // Only some of the profile's magazines are listed: "Cook This" shows, "Desk Gear" must
        // not.
        assertTrue(screen.window.decorView.text("Desk Gear") == null)

        (screen.window.decorView.text("Cook This")!!.parent.parent as View).performClick()
        assertEquals(SectionActivity::class.java.name, nextStarted().component!!.className)
    }

    /** The follower count of another user's profile header lists that user's followers. */
    @Test
    fun aProfilesFollowerCountListsItsFollowers() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val id = "flipboard/user%2F102"
        val screen = open<SectionActivity>(SectionActivity.newIntent(app, id, "profile", null, null, false, null)).get()
        waitFor(what = "profile loaded") { manager.user.findSection(id)?.authorUserId != null }
        ActionHandler(screen, null, manager.user.findSection(id)!!, null, null, null, screen.window.decorView, null, "profile", null).showMetric("follower")
        waitFor(what = "followers asked for") { server.requests("social/followers").isNotEmpty() }
        // Exactly one followers request must be sent, with serviceUserid "102", the user number in
        // the profile id.
        assertEquals(listOf("102"), server.requests("social/followers").single().query["serviceUserid"])
    }
}
