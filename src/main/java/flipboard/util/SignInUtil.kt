package flipboard.util

import flipboard.io.UserDataStore
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import onboarding.OnboardingUtil
import toolbox.Observer

/**
 * Signing in to the app's own account: with e-mail (or user name) and password, with a login link,
 * or with a token from an outside provider; signing up; and what follows a sign-in.
 */
object SignInUtil {

    private val log = Logger.create("signin")

    /** How the user signs in; the constant names are the values usage events carry. */
    enum class SignInMethod(val serviceId: String) {
        flipboard("flipboard"),
        google("google"),
        facebook("facebook"),
        twitter("twitter"),
        samsung("samsung")
    }

    /**
     * A sign-in the user typed or Smart Lock supplied. [id] is the Smart Lock id token of the
     * e-mail address, when Smart Lock has one; sign-up sends it so the address counts as verified.
     */
    class UserCredential(
        val id: String?,
        val email: String?,
        val password: String?,
        val name: String?,
        val fromSmartLock: Boolean,
        val isSavedCredential: Boolean
    ) {
        val isFromSmartLock: Boolean
            get() = fromSmartLock
    }

    /** Hears how a sign-in or sign-up ended; both calls come on the main thread. */
    interface SignInListener {
        fun onSignInSuccess(signInMethod: SignInMethod, isExistingUser: Boolean, credential: UserCredential?)

        fun onSignInFailure(message: String?, credential: UserCredential?)
    }

    private val manager: FlipboardManager
        get() = FlipboardManager.instance

    @JvmStatic
    fun isSignedIn(): Boolean = manager.user.isLoggedIn

    /** True while the user has no account: account features ask them to sign in first. */
    @JvmStatic
    fun isSignInRequired(): Boolean = !isSignedIn()

    /** True when the user can be offered to sign in: no account yet, in a build that has accounts. */
    @JvmStatic
    fun isSignInEnabled(): Boolean = !isSignedIn() && !manager.isBoxer

    /** True when the sign-up screen can be opened. */
    @JvmStatic
    fun isAvailable(): Boolean = isSignInEnabled()

    @JvmStatic
    fun signInMethodForService(serviceId: String?): SignInMethod =
        SignInMethod.values().firstOrNull { it.serviceId == serviceId || it.name == serviceId } ?: SignInMethod.flipboard

    @JvmStatic
    fun loginWithPassword(usernameOrEmail: String, password: String, credentialId: String?, forgetCurrentAccount: Boolean, listener: SignInListener) {
        val credential = UserCredential(credentialId, usernameOrEmail, password, null, false, false)
        login(manager.flapClient.client.login(usernameOrEmail, password, forgetCurrentAccount), SignInMethod.flipboard, true, credential, listener)
    }

    /** Creates an account; [name] may be left out and filled in on the details step. */
    @JvmStatic
    fun signUpWithPassword(email: String, password: String, name: String?, credentialId: String?, listener: SignInListener) {
        val credential = UserCredential(credentialId, email, password, name, credentialId != null, false)
        val request = manager.flapClient.client.connect(email, name, password, null, "signup", credentialId)
        login(request, SignInMethod.flipboard, false, credential, listener)
    }

    /** Signs in with a Smart Lock credential. */
    @JvmStatic
    fun signInWithCredential(credential: UserCredential, forgetCurrentAccount: Boolean, listener: SignInListener) {
        val email = credential.email
        val password = credential.password
        if (email.isNullOrEmpty() || password.isNullOrEmpty()) {
            listener.onSignInFailure(null, credential)
            return
        }
        login(manager.flapClient.client.login(email, password, forgetCurrentAccount), SignInMethod.flipboard, true, credential, listener)
    }

    /** Signs in with the e-mail address and token of a login link. */
    @JvmStatic
    fun loginWithLink(email: String, token: String, listener: SignInListener) {
        login(manager.flapClient.client.loginWithMagicLink(email, token), SignInMethod.flipboard, true, null, listener)
    }

    /**
     * Signs in with an outside provider's token. A login-only attempt needs an existing account;
     * otherwise the account is created when there is none.
     *
     * @param username the provider account's name; for a Samsung account, its API server URL
     * @param password the token secret of an OAuth 1 provider (Twitter)
     */
    @JvmStatic
    fun loginWithService(serviceId: String, token: String, username: String?, password: String?, isLoginOnly: Boolean, listener: SignInListener) {
        val method = signInMethodForService(serviceId)
        // OAuth 1 tokens travel with their secret.
        val accessToken = if (password != null) "$token:$password" else token
        val tokenType = when {
            method == SignInMethod.google -> "id_token"
            password != null -> "oauth1"
            else -> "access_token"
        }
        val apiServerUrl = if (method == SignInMethod.samsung) username else null
        val flap = manager.flapClient.client
        val request = if (isLoginOnly) {
            flap.loginWithSsoToken(serviceId, accessToken, tokenType, apiServerUrl)
        } else {
            flap.connectWithSsoToken(serviceId, accessToken, tokenType, apiServerUrl)
        }
        login(request, method, isLoginOnly, null, listener)
    }

    /** Asks the server to e-mail a login link; [onResult] gets null on success, else the error. */
    @JvmStatic
    fun requestLoginLink(email: String, onResult: (String?) -> Unit) {
        manager.flapClient.client.requestMagicLink(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onResult(if (result.success) null else result.errormessage ?: "")
            }, { error ->
                log.warn("login link request failed: %s", error)
                onResult("")
            })
    }

    @JvmStatic
    fun logSignInFailure(reason: String?, signInMethod: SignInMethod, isLoginOnly: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, reason)
            .set(UsageEvent.CommonEventData.target_id, signInMethod)
            .set(UsageEvent.CommonEventData.method, if (isLoginOnly) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .set(UsageEvent.CommonEventData.success, 0)
            .submit()
    }

    /**
     * Finishes a sign-in made from a flow outside onboarding: a first launch still pending is
     * ended, and a new account gets the sections picked so far saved to it.
     */
    @JvmStatic
    fun setupAccountAfterLogin(loggedIntoExistingAccount: Boolean, navFrom: String?) {
        if (manager.isFirstLaunch()) {
            manager.setFirstLaunchDone()
        }
        if (!loggedIntoExistingAccount) {
            syncAfterOnboarding(navFrom)
        }
    }

    /** Saves what onboarding set up (followed topics and favorites) to the server. */
    @JvmStatic
    fun syncAfterOnboarding(navFrom: String?) {
        log.debug("sync after onboarding from %s", navFrom)
        UserDataStore.sync().subscribe({ }, { log.warn("sync after onboarding failed: %s", it) })
    }

    private fun login(request: Observable<UserInfo>, method: SignInMethod, isExistingUser: Boolean, credential: UserCredential?, listener: SignInListener) {
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userInfo ->
                if (userInfo.success) {
                    onLoggedIn(userInfo, method, isExistingUser, credential, listener)
                } else {
                    listener.onSignInFailure(userInfo.errormessage, credential)
                }
            }, { error ->
                log.warn("%s sign-in failed: %s", method, error)
                listener.onSignInFailure(null, credential)
            })
    }

    /** Switches to the signed-in user; success is reported once its data has been synced. */
    private fun onLoggedIn(userInfo: UserInfo, method: SignInMethod, isExistingUser: Boolean, credential: UserCredential?, listener: SignInListener) {
        var reported = false
        manager.onUserLoggedIn(userInfo, object : Observer<FlipboardManager, FlipboardManager.NetworkResult, Any?> {
            override fun onEvent(sender: FlipboardManager, message: FlipboardManager.NetworkResult, data: Any?) {
                manager.post {
                    if (!reported) {
                        reported = true
                        OnboardingUtil.notifyUserChanged()
                        listener.onSignInSuccess(method, isExistingUser, credential)
                    }
                }
            }
        })
    }
}
