/*
 * Runs a sign-in with Google, Facebook, Twitter or a Samsung account and reports the result to the
 * LoginHelperCallback as a provider token, a cancel or an error. It also passes credential
 * requests through to a CredentialHelper. signIn launches the provider's screen, and the activity
 * must route every onActivityResult here. There the CredentialHelper gets the first look, and then
 * the request code picks which provider handles the result. The availability checks also store the
 * request codes used later, so custom codes only take effect if those checks run before signIn.
 * The Facebook and Twitter clients are created at their first sign-in and reused afterwards.
 */
package login

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import flipboard.app.R
import flipboard.util.Logger
import flipboard.util.SignInUtil
import helpers.LoginUsage
import java.util.Locale

/**
 * Signs the user in with an outside provider (Google, Facebook, Twitter or a Samsung account) and
 * hands the provider's token to [callback], which logs into the app with it. It also fronts Smart
 * Lock ([CredentialHelper]) for the login screen. The screen passes every activity result to
 * [onActivityResult].
 *
 * @param isBriefing the login was started from the Briefing panel, which runs on Samsung devices;
 * the Samsung account sign-in is then offered on any device that has the Samsung account app.
 */
class LoginHelper(
    private val activity: Activity,
    private val isBriefing: Boolean,
    private val callback: LoginHelperCallback
) {
    /**
     * Sees every activity result first, so any result it claims by returning true never reaches
     * the provider branches in onActivityResult.
     */
    private val credentialHelper = CredentialHelper(activity)

    /**
     * These start at the defaults and are replaced by the codes passed to isGoogleAvailable and
     * isSamsungAvailable; onActivityResult matches against whatever values they hold at that
     * moment.
     */
    private var googleRequestCode = DEFAULT_GOOGLE_REQUEST_CODE
    private var samsungAccountRequestCode = DEFAULT_SAMSUNG_ACCOUNT_REQUEST_CODE
    private var samsungTokenRequestCode = DEFAULT_SAMSUNG_TOKEN_REQUEST_CODE

    /**
     * Null until the first Facebook or Twitter sign-in, and onActivityResult only forwards to them
     * once they exist.
     */
    private var facebookCallbackManager: CallbackManager? = null
    private var twitterAuthClient: TwitterAuthClient? = null

    /** Google sign-in needs Google Play services; its result comes back with [requestCode]. */
    fun isGoogleAvailable(requestCode: Int): Boolean {
        // The code is stored even when Play services turn out to be missing.
        googleRequestCode = requestCode
        // Any status other than SUCCESS counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
    }

    fun isFacebookAvailable(): Boolean = FacebookSdk.isInitialized()

    /**
     * The catch treats an IllegalStateException from getInstance as the Twitter kit being
     * unavailable.
     */
    fun isTwitterAvailable(): Boolean = try {
        Twitter.getInstance()
        true
    } catch (e: IllegalStateException) {
        false
    }

    /**
     * The Samsung account sign-in needs the Samsung account app, on a Samsung device or in
     * Briefing. Adding an account comes back with [accountRequestCode], the token with
     * [tokenRequestCode].
     */
    fun isSamsungAvailable(accountRequestCode: Int, tokenRequestCode: Int): Boolean {
        samsungAccountRequestCode = accountRequestCode
        samsungTokenRequestCode = tokenRequestCode
        // Lowercasing with Locale.US makes "SAMSUNG" and "Samsung" both match, whatever the device
        // locale.
        val onSamsungDevice = Build.MANUFACTURER.lowercase(Locale.US).contains("samsung")
        // For example, a phone from another maker with the account app installed passes only when
        // isBriefing is true.
        return (onSamsungDevice || isBriefing) && isPackageInstalled(SAMSUNG_ACCOUNT_PACKAGE)
    }

    fun signIn(method: SignInUtil.SignInMethod, inFirstLaunch: Boolean, isLoginOnly: Boolean, navFrom: String?) {
        // The start is logged before dispatch, so it is recorded even for the flipboard method
        // that throws below.
        LoginUsage.logSignInStart(inFirstLaunch, navFrom, method)
        log.debug("sign in with %s, loginOnly=%s", method, isLoginOnly)
        when (method) {
            SignInUtil.SignInMethod.google -> signInWithGoogle()
            SignInUtil.SignInMethod.facebook -> signInWithFacebook()
            SignInUtil.SignInMethod.twitter -> signInWithTwitter()
            SignInUtil.SignInMethod.samsung -> signInWithSamsung()
            // Passing the e-mail method here is a caller error.
            SignInUtil.SignInMethod.flipboard -> throw IllegalArgumentException("flipboard accounts sign in with e-mail")
        }
    }

    private fun signInWithGoogle() {
        // The ID token is requested for the server client id; onGoogleResult needs it and reports
        // "no_token" when it is absent.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(activity.getString(R.string.google_server_client_id))
            .build()
        val client = GoogleSignIn.getClient(activity, options)
        // Signing out first makes Google show the account chooser again.
        client.signOut().addOnCompleteListener {
            // Runs when signOut completes, whether it succeeded or failed, so the chooser still
            // opens after a failed sign-out.
            activity.startActivityForResult(client.signInIntent, googleRequestCode)
        }
    }

    private fun onGoogleResult(data: Intent?) {
        val serviceId = SignInUtil.SignInMethod.google.serviceId
        try {
            // getResult throws ApiException for a failed task, including a cancel; the catch below
            // handles both.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            // Either the account or its ID token can be null, and both cases end in the "no_token"
            // error.
            val token = account?.idToken
            if (token == null) {
                callback.onServiceSignInError(serviceId, null, "no_token")
            } else {
                callback.onServiceTokenReceived(serviceId, token, account.email, null)
            }
        } catch (e: ApiException) {
            // Backing out of the chooser is a cancel, not an error; every other status becomes a
            // reason such as "google_error_7".
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                callback.onSignInCancelled(SignInUtil.SignInMethod.google)
            } else {
                callback.onServiceSignInError(serviceId, null, "google_error_" + e.statusCode)
            }
        }
    }

    private fun signInWithFacebook() {
        // The same CallbackManager is reused so that onActivityResult forwards results to the
        // manager this callback was registered on.
        val callbackManager = facebookCallbackManager ?: CallbackManager.Factory.create().also { facebookCallbackManager = it }
        val serviceId = SignInUtil.SignInMethod.facebook.serviceId
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<com.facebook.login.LoginResult> {
            override fun onSuccess(result: com.facebook.login.LoginResult) {
                // Facebook supplies no user name or secret here, so both are null.
                callback.onServiceTokenReceived(serviceId, result.accessToken.token, null, null)
            }

            override fun onCancel() {
                callback.onSignInCancelled(SignInUtil.SignInMethod.facebook)
            }

            override fun onError(error: FacebookException) {
                callback.onServiceSignInError(serviceId, null, "facebook_error: " + error.message)
            }
        })
        // Requests only the "public_profile" and "email" read permissions.
        loginManager.logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    private fun signInWithTwitter() {
        // The same client is kept because onActivityResult compares incoming request codes against
        // its requestCode.
        val client = twitterAuthClient ?: TwitterAuthClient().also { twitterAuthClient = it }
        val serviceId = SignInUtil.SignInMethod.twitter.serviceId
        client.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                val authToken = session.authToken
                // The Twitter user name goes in the username slot, and the token secret is passed
                // in the password slot.
                callback.onServiceTokenReceived(serviceId, authToken.token, session.userName, authToken.secret)
            }

            override fun failure(exception: TwitterException) {
                callback.onServiceSignInError(serviceId, null, "twitter_error: " + exception.message)
            }
        })
    }

    private fun signInWithSamsung() {
        // The account type looked up is the same string as the Samsung account app's package name.
        val accounts = AccountManager.get(activity).getAccountsByType(SAMSUNG_ACCOUNT_PACKAGE)
        if (accounts.isEmpty()) {
            // No Samsung account on the device yet: the account app adds one, then the token is asked.
            val intent = Intent(ACTION_ADD_SAMSUNG_ACCOUNT).setPackage(SAMSUNG_ACCOUNT_PACKAGE)
            intent.putExtra("client_id", activity.getString(R.string.samsung_account_client_id))
            // The result arrives under samsungAccountRequestCode, and when it is RESULT_OK,
            // onActivityResult goes on to requestSamsungToken.
            startSamsungActivity(intent, samsungAccountRequestCode)
        } else {
            requestSamsungToken()
        }
    }

    private fun requestSamsungToken() {
        val intent = Intent(ACTION_REQUEST_SAMSUNG_TOKEN).setPackage(SAMSUNG_ACCOUNT_PACKAGE)
        intent.putExtra("client_id", activity.getString(R.string.samsung_account_client_id))
        // Asks the token activity to return api_server_url as well, which onSamsungTokenResult
        // reads.
        intent.putExtra("additional", arrayOf("api_server_url"))
        startSamsungActivity(intent, samsungTokenRequestCode)
    }

    private fun startSamsungActivity(intent: Intent, requestCode: Int) {
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            callback.onServiceSignInError(SignInUtil.SignInMethod.samsung.serviceId, null, "samsung_account_unavailable")
        }
    }

    private fun onSamsungTokenResult(resultCode: Int, data: Intent?) {
        val serviceId = SignInUtil.SignInMethod.samsung.serviceId
        // Null data gives a null token.
        val token = data?.getStringExtra("access_token")
        when {
            // The checks run in order: a cancel is reported first, even with no data. After that,
            // any other non-OK code or a missing token is an error; for example, RESULT_OK without
            // access_token gives "samsung_error". In the final branch data cannot be null, because
            // the token came from it.
            resultCode == Activity.RESULT_CANCELED -> callback.onSignInCancelled(SignInUtil.SignInMethod.samsung)
            resultCode != Activity.RESULT_OK || token == null ->
                callback.onServiceSignInError(serviceId, data?.getStringExtra("error_message"), "samsung_error")
            // The account's API server goes where a user name would, see SignInUtil.loginWithService.
            else -> callback.onServiceTokenReceived(serviceId, token, data.getStringExtra("api_server_url"), null)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The credential helper gets the first look at every result.
        if (credentialHelper.onActivityResult(requestCode, resultCode, data)) return
        // Branches are tried in order, so if two stored codes were equal, the earlier branch would
        // take the result.
        when (requestCode) {
            googleRequestCode -> onGoogleResult(data)
            samsungAccountRequestCode -> {
                // Any outcome other than RESULT_OK from adding an account, including a failure, is
                // reported as a cancel.
                if (resultCode == Activity.RESULT_OK) {
                    requestSamsungToken()
                } else {
                    callback.onSignInCancelled(SignInUtil.SignInMethod.samsung)
                }
            }
            samsungTokenRequestCode -> onSamsungTokenResult(resultCode, data)
            else -> {
                // Facebook is tried first, and Twitter only for its own request code; a result
                // that matches neither is dropped.
                if (facebookCallbackManager?.onActivityResult(requestCode, resultCode, data) == true) return
                val twitterClient = twitterAuthClient
                if (twitterClient != null && requestCode == twitterClient.requestCode) {
                    twitterClient.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * These pass straight through to CredentialHelper; their results come back through
     * onActivityResult above.
     */
    fun requestCredentials(showHints: Boolean, requestCode: Int, hintRequestCode: Int, listener: CredentialHelper.Listener): Boolean =
        credentialHelper.requestCredentials(showHints, requestCode, hintRequestCode, listener)

    fun saveCredential(credential: SignInUtil.UserCredential?, requestCode: Int, onDone: () -> Unit) =
        credentialHelper.saveCredential(credential, requestCode, onDone)

    fun deleteCredential(credential: SignInUtil.UserCredential) = credentialHelper.deleteCredential(credential)

    private fun isPackageInstalled(packageName: String): Boolean = try {
        // Flags of 0 only test whether the package exists, and NameNotFoundException is read as
        // not installed.
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    companion object {
        private val log = Logger.create("login")

        /**
         * These apply when the availability checks were never given codes of their own.
         */
        private const val DEFAULT_GOOGLE_REQUEST_CODE = 131
        private const val DEFAULT_SAMSUNG_ACCOUNT_REQUEST_CODE = 133
        private const val DEFAULT_SAMSUNG_TOKEN_REQUEST_CODE = 134

        private const val SAMSUNG_ACCOUNT_PACKAGE = "com.osp.app.signin"
        private const val ACTION_ADD_SAMSUNG_ACCOUNT = "com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT"
        private const val ACTION_REQUEST_SAMSUNG_TOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN"
    }
}
