/*
 * Checks the tablet start path on a large landscape screen. A signed-in returning user launching
 * the app lands on TabletTocActivity, which shows the account name and the magazine count, and its
 * profile row opens a profile fragment. A second test starts the activity with the
 * OPEN_NOTIFICATIONS action and expects a notifications fragment with a built view.
 */
package flipboard.home

import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * These qualifiers describe a wide landscape tablet, the configuration under which launching leads
 * to the tablet table of contents.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletTocActivityTest : HomeTest() {

    @Test
    fun startupOnTabletShowsTheTocWithTheUser() {
        signIn("mara")
        // Marking first launch done skips the first-launch cover, so the launch goes straight to
        // the home screen.
        manager.setFirstLaunchDone()
        val intent = launchApp()
        assertEquals(TabletTocActivity::class.java.name, intent.component!!.className)

        val toc = open<TabletTocActivity>(intent).get()
        val name = toc.findViewById<TextView>(R.id.toc_page_user_name)
        assertEquals(manager.user.getAccount("flipboard")!!.name, name.text.toString())
        val info = toc.findViewById<TextView>(R.id.toc_page_user_info)
        // Only checks that the count appears somewhere in the info text, not its wording.
        assertTrue(info.text.toString().contains(manager.user.magazines.size.toString()))

        toc.findViewById<View>(R.id.toc_page_profile).performClick()
        // The fragment is added asynchronously, so the test waits for its "profile" tag rather
        // than checking at once.
        waitFor { toc.supportFragmentManager.findFragmentByTag("profile") != null }
    }

    @Test
    fun openNotificationsActionShowsTheNotificationsDialog() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val toc = open<TabletTocActivity>(TabletTocActivity.createIntent(app, TabletTocActivity.Action.OPEN_NOTIFICATIONS)).get()
        waitFor { toc.supportFragmentManager.findFragmentByTag("notifications") != null }
        assertNotNull(toc.supportFragmentManager.findFragmentByTag("notifications")!!.view)
    }
}
