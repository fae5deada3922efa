/*
 * Tests that a returning user on an internal build is offered the new layout once, at startup.
 * Launching home must show an alert dialog and mark the prompt as displayed. Accepting then turns
 * the layout on, logs an exit usage event with target "accept" and shows a welcome prompt, which
 * is logged as an enter event.
 */
package app.experiments2

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import flipboard.test.InternalBuildApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Ad pacing is active on internal builds, the condition the opt-in prompt needs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = InternalBuildApp::class)
class NglExperimentTest : HomeTest() {

    @Test
    fun startupOffersTheNewLayoutOnceAndAcceptingWelcomesTheUser() {
        manager.setFirstLaunchDone()
        // Confirms that the layout starts off, so the later true comes from accepting the prompt.
        assertFalse(NglExperiment.isNglEnabled())
        open<HomeCarouselActivity>(launchApp())
        // The safe cast and the isShowing check let the wait keep polling until an alert dialog is
        // actually visible.
        waitFor(what = "opt-in prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The displayed flag is set when the prompt appears, before the user answers.
        assertTrue(NglExperiment.isEduPromptDisplayed())

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "welcome prompt") { usage("enter").any { it.str("item_type") == "ngl_opt_in_welcome_prompt" } }
        assertTrue(NglExperiment.isNglEnabled())
        // No wait is needed here because the exit event is already present once the welcome
        // prompt's enter event has arrived.
        assertTrue(usage("exit").any { it.str("item_type") == "ngl_opt_in_prompt" && it.str("target_id") == "accept" })
    }
}
