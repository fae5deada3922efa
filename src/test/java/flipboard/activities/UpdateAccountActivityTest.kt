/*
 * Exercises the account editing screen for a signed-in user. The screen opens prefilled with the
 * account's name and username, saves edits to both the server account and the local flipboard
 * account, and disables saving while the name is empty. The private switch sends a profile update
 * at once and is disabled until the update completes; reopening the screen for a private account
 * must show the switch on without sending another request. A signed-out user has nothing to edit,
 * so the screen finishes at once.
 */
package flipboard.activities

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import flipboard.service.FlipboardManager
import flipboard.test.SignedInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import resources.IdRes

@RunWith(RobolectricTestRunner::class)
class UpdateAccountActivityTest : SignedInTest() {

    /** Opened as Settings' "Update account" row opens it. */
    private fun open() = Robolectric.buildActivity(UpdateAccountActivity::class.java, Intent(app, UpdateAccountActivity::class.java)).setup().get()

    @Test
    fun savedProfileReachesTheServerAndTheAccount() {
        signIn()
        val screen = open()
        val name = screen.findViewById<EditText>(IdRes.update_account_name)
        // The prefilled values come from the signed-in account on the test server.
        assertEquals("Ann Example", name.text.toString())
        assertEquals("ann", screen.findViewById<EditText>(IdRes.update_account_username).text.toString())
        name.setText("Ann Reader")
        screen.findViewById<EditText>(IdRes.update_account_bio).setText("Reads the news at breakfast")
        val save = screen.findViewById<View>(IdRes.update_account_action_button)
        // Editing is what enables the save button; the test waits for this so the click does not
        // land on a disabled button.
        waitFor(what = "save enabled") { save.isEnabled }
        save.performClick()
        // Finishing is the screen's sign that the save went through, after which both copies are
        // checked.
        waitFor(what = "saved") { screen.isFinishing }
        val account = server.account("ann@example.com")!!
        assertEquals("Ann Reader", account.name)
        assertEquals("Reads the news at breakfast", account.description)
        // The local flipboard account must carry the same name, and the bio is stored in
        // profile.description.
        val local = FlipboardManager.instance.user.getAccount("flipboard")!!
        assertEquals("Ann Reader", local.name)
        assertEquals("Reads the news at breakfast", local.profile.description)
    }

    @Test
    fun emptyNameCannotBeSaved() {
        signIn()
        val screen = open()
        screen.findViewById<EditText>(IdRes.update_account_name).setText("")
        // Checked straight after setText, so disabling follows the text change with no wait.
        assertFalse(screen.findViewById<View>(IdRes.update_account_action_button).isEnabled)
    }

    @Test
    fun privateSwitchUpdatesTheProfileAtOnce() {
        signIn()
        val screen = open()
        val toggle = screen.findViewById<CompoundButton>(IdRes.update_account_private_toggle)
        assertFalse(toggle.isChecked)
        // The tap goes to the container, not to the toggle itself.
        screen.findViewById<View>(IdRes.update_account_private_toggle_container).performClick()
        waitFor(what = "privacy saved") { server.account("ann@example.com")!!.privateProfile }
        // The switch is disabled while the request runs and enabled again afterwards, so both
        // waits come before its checked state is read.
        waitFor(what = "switch enabled again") { toggle.isEnabled }
        assertTrue(toggle.isChecked)
        assertTrue(FlipboardManager.instance.user.isPrivate)

        // Opened again, the screen shows the private account as it is and sends nothing.
        val sent = server.requests("updateAccountProfile").size
        val again = open().findViewById<CompoundButton>(IdRes.update_account_private_toggle)
        assertTrue(again.isChecked && again.isEnabled)
        assertEquals(sent, server.requests("updateAccountProfile").size)
    }

    @Test
    fun signedOutUserHasNothingToEdit() {
        // There is no signIn here, and with no account the screen finishes during setup.
        assertTrue(open().isFinishing)
    }
}
