/*
 * Opens home for a signed-in user and switches to the notifications tab. The list must show one
 * type-0 row per stub notification addressed to that user, an enter usage event of type
 * notification_recent must be sent, and a feed update must have asked for notifications. Tapping
 * the first followYou notification must open a section screen.
 */
package app.notifications

import android.view.ViewGroup
import android.widget.ListView
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsViewTest : HomeTest() {

    @Test
    fun notificationsTabListsTheUsersNotificationsAndOpensAFollower() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(launchApp()).get()
        // Child index 3 is the fourth bottom-nav entry, the notifications tab.
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()

        val list = home.findViewById<ListView>(R.id.notifications_list)
        val expected = server.read { s -> s.notifications.count { it.toUid == manager.user.uid } }
        // Only type-0 rows are counted, so other row types in the adapter don't change the
        // comparison with the server's count for this uid.
        waitFor(what = "notification rows") { (0 until list.adapter.count).count { (list.adapter.getItem(it) as NotificationItem).type == 0 } == expected }
        waitFor(what = "enter usage") { usage("enter").any { it.str("type") == "notification_recent" } }
        assertTrue(server.requests("users/updateFeed").any { r -> r.params().any { "notifications" in it } })

        val followYou = (0 until list.adapter.count).first { (list.adapter.getItem(it) as NotificationItem).feedItem.notificationType == "followYou" }
        // Position and id are both the row index.
        list.performItemClick(list, followYou, followYou.toLong())
        val opened = nextStarted()
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getStringExtra("extra_section_id")!!.contains("104"))
    }
}
