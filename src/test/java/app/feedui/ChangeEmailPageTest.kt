/*
 * Tests the change email page, opened as GenericActivity type 1, for a signed-in user. The test
 * expects the current address to be shown. The submit button stays disabled while the new address
 * matches the current one. A wrong password must show the server's message and keep the page open.
 * The right password must close the page and update the address on the fake server and in the
 * local user's account.
 */
package app.feedui

import android.widget.TextView
import flipboard.activities.GenericActivity
import flipboard.service.FlipboardManager
import flipboard.test.SignedInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import res.IdRes

@RunWith(RobolectricTestRunner::class)
class ChangeEmailPageTest : SignedInTest() {

    @Test
    fun newAddressNeedsTheRightPasswordAndThenReachesTheAccount() {
        signIn()
        // Type 1 is the value the account page's first row sends, and here it opens the change
        // email screen directly.
        val screen = Robolectric.buildActivity(GenericActivity::class.java, GenericActivity.newIntent(app, 1)).setup().get()
        assertEquals("ann@example.com", screen.findViewById<TextView>(IdRes.change_email_current).text.toString())
        val button = screen.findViewById<TextView>(IdRes.change_email_button)
        screen.findViewById<TextView>(IdRes.change_email_new).text = "ann@example.com"
        screen.findViewById<TextView>(IdRes.change_email_password).text = "wrong-one"
        // The new address is still equal to the current one, and the button must stay disabled.
        assertFalse(button.isEnabled)

        screen.findViewById<TextView>(IdRes.change_email_new).text = "ann.new@example.com"
        button.performClick()
        waitFor(what = "server message") { ShadowToast.getTextOfLatestToast() == "The password is wrong." }
        // After a wrong password the page stays open so that the user can retry.
        assertFalse(screen.isFinishing)

        screen.findViewById<TextView>(IdRes.change_email_password).text = "secret1"
        button.performClick()
        waitFor(what = "page closed") { screen.isFinishing }
        // The server account is looked up by the new address and must be found, or !! fails the
        // test.
        assertEquals("ann.new@example.com", server.account("ann.new@example.com")!!.email)
        // The local user's account is checked too, so the change must reach both the server and
        // the local state.
        assertEquals("ann.new@example.com", FlipboardManager.instance.user.getAccount("flipboard")!!.email)
    }
}
