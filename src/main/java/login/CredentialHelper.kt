package login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import flipboard.util.SignInUtil

/**
 * Smart Lock for Passwords: reads the user's saved sign-in (or offers the e-mail addresses on the
 * device as hints), saves a sign-in after it worked and deletes one that failed. Requests that need
 * the user's choice are started for a result; the activity passes its results to
 * [onActivityResult].
 */
class CredentialHelper(private val activity: Activity) {

    /** Hears how a credential request ended. */
    interface Listener {
        /** The user backed out of the Smart Lock picker. */
        fun onCancelled(signInMethod: SignInUtil.SignInMethod)

        /** A saved sign-in was found; it can be used at once. */
        fun onCredentialRetrieved(userCredential: SignInUtil.UserCredential)

        /** The user picked a hint (an e-mail address, maybe a name), or there was nothing to pick. */
        fun onCredentialSelected(credential: SignInUtil.UserCredential?)
    }

    private val client: CredentialsClient by lazy { Credentials.getClient(activity) }

    private var listener: Listener? = null
    private var requestCode = -1
    private var hintRequestCode = -1
    private var saveRequestCode = -1
    private var onSaved: (() -> Unit)? = null

    /** Smart Lock needs Google Play services, and can be switched off for the whole app. */
    fun isAvailable(): Boolean =
        !FlipboardManager.skipSmartLock &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

    /**
     * Asks Smart Lock for a saved sign-in. With none saved and [showHints] set, the hint picker
     * is shown instead. Returns false if Smart Lock is not available; then nothing is reported to
     * [listener].
     */
    fun requestCredentials(showHints: Boolean, requestCode: Int, hintRequestCode: Int, listener: Listener): Boolean {
        if (!isAvailable()) return false
        this.listener = listener
        this.requestCode = requestCode
        this.hintRequestCode = hintRequestCode
        val request = CredentialRequest.Builder().setPasswordLoginSupported(true).build()
        client.request(request).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val credential = task.result?.credential
                if (credential != null) {
                    listener.onCredentialRetrieved(credential.toUserCredential(true))
                } else {
                    listener.onCredentialSelected(null)
                }
                return@addOnCompleteListener
            }
            val exception = task.exception
            if (exception is ResolvableApiException && exception.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                // More than one saved sign-in: the user picks one.
                if (!startResolution(exception, requestCode)) listener.onCredentialSelected(null)
            } else if (showHints) {
                showHintPicker(hintRequestCode)
            } else {
                log.debug("no saved credential: %s", exception)
                listener.onCredentialSelected(null)
            }
        }
        return true
    }

    private fun showHintPicker(hintRequestCode: Int) {
        val hintRequest = HintRequest.Builder()
            .setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())
            .setEmailAddressIdentifierSupported(true)
            .build()
        try {
            val pendingIntent = client.getHintPickerIntent(hintRequest)
            activity.startIntentSenderForResult(pendingIntent.intentSender, hintRequestCode, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            log.warn("could not show the hint picker: %s", e)
            listener?.onCredentialSelected(null)
        }
    }

    private fun startResolution(exception: ResolvableApiException, requestCode: Int): Boolean {
        return try {
            exception.startResolutionForResult(activity, requestCode)
            true
        } catch (e: IntentSender.SendIntentException) {
            log.warn("could not start the Smart Lock resolution: %s", e)
            false
        }
    }

    /**
     * Saves a sign-in that worked, then calls [onDone]; a null [credential] or an unavailable
     * Smart Lock calls [onDone] at once. If Smart Lock has to ask the user first, [onDone] runs once
     * the answer comes back through [onActivityResult].
     */
    fun saveCredential(credential: SignInUtil.UserCredential?, requestCode: Int, onDone: () -> Unit) {
        val email = credential?.email
        if (credential == null || email.isNullOrEmpty() || credential.password.isNullOrEmpty() || !isAvailable()) {
            onDone()
            return
        }
        val smartLockCredential = Credential.Builder(email)
            .setPassword(credential.password)
            .setName(credential.name)
            .build()
        client.save(smartLockCredential).addOnCompleteListener { task ->
            val exception = task.exception
            if (!task.isSuccessful && exception is ResolvableApiException) {
                saveRequestCode = requestCode
                onSaved = onDone
                if (!startResolution(exception, requestCode)) {
                    onSaved = null
                    onDone()
                }
            } else {
                if (!task.isSuccessful) log.debug("credential not saved: %s", (exception as? ApiException)?.statusCode)
                onDone()
            }
        }
    }

    /** Forgets a saved sign-in, so Smart Lock does not offer it again. */
    fun deleteCredential(credential: SignInUtil.UserCredential) {
        val email = credential.email ?: return
        if (!isAvailable()) return
        client.delete(Credential.Builder(email).build())
    }

    /** Returns true if the result belonged to one of this helper's requests. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            this.requestCode, hintRequestCode -> {
                val listener = listener ?: return true
                val credential: Credential? = data?.getParcelableExtra(Credential.EXTRA_KEY)
                if (resultCode == Activity.RESULT_OK && credential != null) {
                    if (requestCode == this.requestCode) {
                        listener.onCredentialRetrieved(credential.toUserCredential(true))
                    } else {
                        listener.onCredentialSelected(credential.toUserCredential(false))
                    }
                } else {
                    listener.onCancelled(SignInUtil.SignInMethod.flipboard)
                    listener.onCredentialSelected(null)
                }
                return true
            }
            saveRequestCode -> {
                val onDone = onSaved
                onSaved = null
                saveRequestCode = -1
                onDone?.invoke()
                return true
            }
        }
        return false
    }

    companion object {
        private val log = Logger.create("smartlock")

        /**
         * The credential's id token (present for verified hints) becomes the user credential's id;
         * the sign-up request sends it along.
         */
        private fun Credential.toUserCredential(saved: Boolean) = SignInUtil.UserCredential(
            idTokens.firstOrNull()?.idToken,
            id,
            password,
            name,
            true,
            saved
        )
    }
}
