/*
 * Robolectric test of the Experiments page in an internal build. Each override row opens a list
 * dialog, and the chosen treatment is read back through that experiment's static getters. Every
 * change ends with a restart dialog. The FTV Home override keeps the signed-in user, while the NGL
 * override leaves the uid at "0" and finishes the settings activity.
 */
package app.debug

import android.widget.TextView
import app.experiments.AdPacing
import app.experiments2.FtvHomeExperiment
import app.experiments2.NglExperiment
import flipboard.test.InternalBuildApp
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = InternalBuildApp::class)
class ExperimentOverrideFragmentTest : SettingsTest() {

    /**
     * Upper-cased so the comparison does not depend on the letter case in which the title is
     * shown.
     */
    private fun restartTitle() = latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString().uppercase()

    @Test
    fun overridesAreSavedAndTheNglOneLogsOut() {
        signIn("mara")
        val settings = openSettings()
        settings.tap("Experiments")
        assertEquals(ExperimentOverrideFragment::class.java, settings.page().javaClass)

        settings.tap("Override FTV Home Replace Experiment Treatment (689)")
        latestDialog().choose("Show Notifications as tab")
        assertFalse(FtvHomeExperiment.shouldShowFtvHomeTab)
        assertEquals("EXPERIMENT TREATMENT OVERRIDE CHANGED", restartTitle())
        // A uid other than "0" shows the user signed in by signIn is still there after the FTV
        // change.
        assertNotEquals("0", manager.user.uid)

        settings.tap("Override Ad Pacing Experiment (709)")
        latestDialog().choose("[1,6]")
        // The "[1,6]" choice must yield 1 from getPacingA and 6 from getPacingB.
        assertEquals(listOf(1, 6), listOf(AdPacing.getPacingA(), AdPacing.getPacingB()))

        settings.tap("Override NGL Experiment Treatment (725)")
        latestDialog().choose("New users start with NGL")
        assertTrue(NglExperiment.isNglEnabled())
        assertEquals("0", manager.user.uid)
        assertTrue(settings.isFinishing)
        assertEquals("EXPERIMENT TREATMENT OVERRIDE CHANGED", restartTitle())
    }
}
