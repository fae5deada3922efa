/*
 * Tests the home screen experiment that chooses what the fourth bottom navigation tab shows for an
 * eligible user whose first launch is done. After the home activity opens, the test reads the
 * recorded experiment assignments, finds the one whose entry starts with "689_", and expects the
 * notifications tab for group 3 and the video tab otherwise. withTvTab is expected to provide the
 * setup the experiment needs; the eligibility flag is set inside it.
 */
package app.experiments2

import android.view.View
import android.view.ViewGroup
import app.experiments.Experiments
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FtvHomeExperimentTest : HomeTest() {

    /**
     * Collects every content description in the view tree in depth-first order, parent first, and
     * skips views without one.
     */
    private fun View.descriptions(): List<String> =
        listOfNotNull(contentDescription?.toString()) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descriptions() } } ?: emptyList())

    @Test
    fun aNewUsersBucketIsRecordedAndPicksTheVideoOrNotificationsTab() {
        withTvTab {
            // The flag is set before launch so that the experiment can assign a bucket during
            // startup.
            FtvHomeExperiment.isEligibleForExperiment = true
            manager.setFirstLaunchDone()
            val home = open<HomeCarouselActivity>(launchApp()).get()

            // Groups 1 and 2 (and users above every bucket) keep the video tab; group 3 gets notifications.
            val group = Experiments.getAllExperiments().split(',').firstOrNull { it.startsWith("689_") }?.substringAfter('_')
            // A missing or unmatched group falls through to the video tab, so only "3" selects
            // notifications.
            val tab = if (group == "3") R.string.page_activity_notification_content_description else R.string.page_activity_tv_content_description
            val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
            // The fourth child must carry exactly one description, the expected tab's, and nothing
            // else beneath it.
            assertEquals(listOf(app.getString(tab)), tabs.getChildAt(3).descriptions())
        }
    }
}
