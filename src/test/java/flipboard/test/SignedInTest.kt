package flipboard.test

import flipboard.service.FlipboardManager
import flipboard.util.SignInUtil
import org.junit.Assert.assertEquals

/** An [AppTest] whose user signs in to an account of the server replacement, as the login screen does. */
abstract class SignedInTest : AppTest() {

    /** Creates the account [email] / [password] and signs in to it; returns its uid. */
    protected fun signIn(email: String = "ann@example.com", password: String = "secret1", name: String = "Ann Example"): String {
        val uid = server.createAccount(email, email.substringBefore('@'), password, name)
        var failure: String? = null
        var done = false
        SignInUtil.loginWithPassword(email, password, null, true, object : SignInUtil.SignInListener {
            override fun onSignInSuccess(signInMethod: SignInUtil.SignInMethod, isExistingUser: Boolean, credential: SignInUtil.UserCredential?) {
                done = true
            }

            override fun onSignInFailure(message: String?, credential: SignInUtil.UserCredential?) {
                failure = message ?: "sign-in failed"
            }
        })
        waitFor(what = "sign-in") { failure != null || done }
        failure?.let { throw AssertionError(it) }
        assertEquals(uid, FlipboardManager.instance.user.uid)
        return uid
    }
}
