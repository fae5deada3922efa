/*
 * Runs the account login screen through e-mail login, e-mail sign-up, a wrong password and Google
 * sign-in against the stub server. The e-mail tests open the screen with the settings source and
 * tap the e-mail button. They cancel the credential hint picker, which leaves the screen on the
 * e-mail step, then type into fields and press a shared next button. On success the screen
 * finishes, and its result intent says whether an existing account was used. After each test the
 * saved credentials for both test addresses and the sign-in e-mail property are removed.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import app.R
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.signin.GoogleSignIn
import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest : AppTest() {

    /** Smart Lock keeps the sign-ins that worked on the device; the next test starts without them. */
    @After
    fun forgetSavedSignIns() {
        // The Google test sets this property before starting the flow, so it is cleared for the
        // tests that follow.
        System.clearProperty(GoogleSignIn.PROPERTY_EMAIL)
        listOf("ann@example.com", "newbie@example.com").forEach { Credentials.getClient(app).delete(Credential.Builder(it).build()) }
    }

    /** Opens the screen as Settings' "Sign in" does and goes to the e-mail step, dismissing Smart Lock's hint picker. */
    private fun openEmailStep(): AccountLoginActivity {
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java,
            AccountLoginActivity.createIntent(app, false, false, "settings")).setup().get()
        login.findViewById<View>(R.id.login_email_button).performClick()
        // Tapping the e-mail button first asks for credential hints through an IntentSender; the
        // test waits for that request.
        waitFor(what = "hint picker") { shadowOf(login).lastIntentSenderRequest != null }
        // Answering that request code with RESULT_CANCELED and no data dismisses the picker, and
        // the screen then shows the e-mail input.
        shadowOf(login).callOnActivityResult(shadowOf(login).lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)
        // displayedChild is compared with the step's index, so the flipper's child order has to
        // match LoginStep.
        assertEquals(LoginStep.EMAIL_INPUT.index, login.findViewById<ViewFlipper>(R.id.container).displayedChild)
        return login
    }

    /**
     * Types text into field and clicks next; the same next button serves both the address and the
     * password entries.
     */
    private fun AccountLoginActivity.enter(field: Int, text: String, next: Int) {
        findViewById<EditText>(field).setText(text)
        findViewById<View>(next).performClick()
    }

    /**
     * The password field appears on the same step only after the address has been checked, which
     * happens asynchronously.
     */
    private fun AccountLoginActivity.waitForPassword() =
        waitFor(what = "password field") { findViewById<View>(R.id.login_password_input_layout).visibility == View.VISIBLE }

    /**
     * Index of the flipper child now shown, to compare with LoginStep indexes.
     */
    private fun AccountLoginActivity.step() = findViewById<ViewFlipper>(R.id.container).displayedChild

    @Test
    fun existingAccountLogsInWithEmailAndPassword() {
        // createAccount returns the uid that the login must end up with.
        val uid = server.createAccount("ann@example.com", "ann", "secret1", "Ann Example")
        val login = openEmailStep()
        login.enter(R.id.login_username_or_email, "ann@example.com", R.id.login_email_next)
        login.waitForPassword()
        login.enter(R.id.login_password, "secret1", R.id.login_email_next)
        // Finishing is the sign that the login is done; the result is then read from the shadow.
        waitFor(what = "login finished") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(shadowOf(login).resultIntent.getBooleanExtra("logged_into_existing_account", false))
        assertEquals(uid, FlipboardManager.instance.user.uid)
        // Exactly one login request, so there were no retries or duplicate submits.
        assertEquals(1, server.requests("flipboard/login").size)
    }

    @Test
    fun newAddressSignsUpAndSavesTheDetails() {
        val login = openEmailStep()
        // An address with no account leads to sign-up: after the password the screen moves to the
        // details step instead of finishing.
        login.enter(R.id.login_username_or_email, "newbie@example.com", R.id.login_email_next)
        login.waitForPassword()
        login.enter(R.id.login_password, "secret12", R.id.login_email_next)
        waitFor(what = "details step") { login.step() == LoginStep.DETAILS_INPUT.index }
        login.findViewById<EditText>(R.id.login_full_name).setText("New Reader")
        login.findViewById<EditText>(R.id.login_username).setText("newreader")
        val next = login.findViewById<View>(R.id.login_details_next)
        // The button turns on only once the name and username are accepted, so the test waits for
        // it.
        waitFor(what = "details accepted") { next.isEnabled }
        next.performClick()
        waitFor(what = "sign-up finished") { login.isFinishing }
        // The default of true makes this fail if the extra is missing.
        assertFalse(shadowOf(login).resultIntent.getBooleanExtra("logged_into_existing_account", true))
        val account = server.account("newbie@example.com")!!
        assertEquals("New Reader", account.name)
        assertEquals("newreader", account.username)
        // Default true again: the pending-details flag must actually be stored as false.
        assertFalse(FlipboardManager.instance.prefs.getBoolean("pref_pending_account_details", true))
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStaysOpen() {
        server.createAccount("ann@example.com", "ann", "secret1", "Ann Example")
        val login = openEmailStep()
        // Logs in by username rather than by address.
        login.enter(R.id.login_username_or_email, "ann", R.id.login_email_next)
        login.waitForPassword()
        login.enter(R.id.login_password, "wrong-one", R.id.login_email_next)
        // The server's error text comes back in a dialog.
        waitFor(what = "error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("The password is wrong.", message)
        assertFalse(login.isFinishing)
        // The failed attempt leaves the user anonymous.
        assertTrue(FlipboardManager.instance.user.isAnonymous())
    }

    @Test
    fun googleSignInCreatesAnAccountThroughTheStandIn() {
        System.setProperty(GoogleSignIn.PROPERTY_EMAIL, "gina@example.com")
        // Registers an SSO token for that address so the server can create the account.
        server.addSsoToken("google", "google-id-token-gina@example.com", "gina@example.com", "Gina Google")
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java,
            AccountLoginActivity.createIntent(app, false, false, "settings")).setup().get()
        login.findViewById<View>(R.id.login_google).performClick()
        waitFor(what = "account chooser") { shadowOf(login).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(login).nextStartedActivityForResult
        // Returning RESULT_OK with an empty Intent completes the account chooser.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, Intent())
        waitFor(what = "details step") { login.step() == LoginStep.DETAILS_INPUT.index }
        // The full name is filled in from the SSO profile.
        assertEquals("Gina Google", login.findViewById<EditText>(R.id.login_full_name).text.toString())
        // The new account is already the signed-in user, even before the details step is done.
        assertEquals(server.account("gina@example.com")!!.uid, FlipboardManager.instance.user.uid)
    }
}
