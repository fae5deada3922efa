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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletTocActivityTest : HomeTest() {

    @Test
    fun openNotificationsActionShowsTheNotificationsDialog() {
        signIn("mara")
        manager.setFirstLaunchDone()
        val toc = open<TabletTocActivity>(TabletTocActivity.createIntent(app, TabletTocActivity.Action.OPEN_NOTIFICATIONS)).get()
        waitFor { toc.supportFragmentManager.findFragmentByTag("notifications") != null }
        assertNotNull(toc.supportFragmentManager.findFragmentByTag("notifications")!!.view)
    }
}
