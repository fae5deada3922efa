/*
 * Robolectric test of the Labs page in an internal build. Two switches are checked through
 * DebugSettingsFragment's static readers. Turning on snap-scrolling asks for a restart, and only
 * the positive button schedules an RTC alarm that relaunches LaunchActivity and kills the process.
 * The shadow process remembers the kill, so it is cleared after the test.
 */
package app.debug

import android.app.AlarmManager
import android.content.DialogInterface
import flipboard.activities.LaunchActivity
import flipboard.test.InternalBuildApp
import flipboard.test.SettingsTest
import android.os.Process
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
@Config(application = InternalBuildApp::class)
class DebugSettingsFragmentTest : SettingsTest() {

    @After
    fun forgetTheKill() = ShadowProcess.clearKilledProcesses()

    /**
     * A getter, so each access reads the AlarmManager shadow afresh, and nextScheduledAlarm
     * reflects whatever has been scheduled by then.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun labsSwitchesAreSavedAndSnapScrollingOffersTheRestart() {
        val settings = openSettings()
        settings.tap("Labs")
        settings.tap("Always allow rotation")
        assertTrue(DebugSettingsFragment.isAlwaysAllowRotation())

        settings.tap("Enable NGL snap-scrolling")
        assertTrue(DebugSettingsFragment.isNglSnapScrollingEnabled())
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        // Declining the dialog keeps the setting saved but schedules nothing, so no alarm is
        // queued.
        assertNull(alarms.nextScheduledAlarm)

        settings.tap("Enable NGL snap-scrolling")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The second tap brings the dialog back; its positive button is what queues the relaunch
        // alarm, so the non-null assertion fails if it did not.
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.getType())
        assertEquals(LaunchActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
