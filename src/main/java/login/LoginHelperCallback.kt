package login

import flipboard.util.SignInUtil

/** What [LoginHelper] reports back to the login screen. */
interface LoginHelperCallback {

    /** A provider signed the user in; the screen logs into the app with this token. */
    fun onServiceTokenReceived(serviceId: String, token: String, username: String?, password: String?)

    fun onSignInCancelled(signInMethod: SignInUtil.SignInMethod)

    fun onServiceSignInError(serviceId: String, message: String?, reason: String?)
}
