/*
 * Starts the first-launch cover from the app's launch intent with the referral subscription flag
 * set. Pressing the button must open the topic picker and send cover enter and exit usage events.
 * Destroying the cover while first launch is pending schedules one alarm, and starting a new cover
 * cancels it.
 */
package flipboard.activities

import android.app.AlarmManager
import ai.IdRes
import android.view.View
import flipboard.test.AppTest
import flipboard.util.LaunchIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstLaunchCoverActivityTest : AppTest() {

    private fun startCover() = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java,
        LaunchIntents.createIntent(app).putExtra("subscribe_to_play_store_referral", true)).setup()

    /**
     * Loose match: both quoted strings anywhere in one event's JSON text.
     */
    private fun usage(type: String, action: String) = server.usageEvents().any {
        it.toString().contains("\"$type\"") && it.toString().contains("\"$action\"")
    }

    @Test
    fun continueOpensTheTopicPickerAndReportsTheCover() {
        val cover = startCover().get()
        cover.findViewById<View>(IdRes.H4).performClick()
        assertEquals(TopicPickerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        waitFor(what = "cover usage events") { usage("cover", "enter") && usage("cover", "exit") }
    }

    @Test
    fun leavingWhileFirstLaunchIsPendingSchedulesTheReminderAndReturningCancelsIt() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Runs the full lifecycle through destroy, as leaving the app does.
        startCover().pause().stop().destroy()
        assertEquals(1, alarms.scheduledAlarms.size)
        startCover()
        // Merely building and setting up a new cover clears the scheduled alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
