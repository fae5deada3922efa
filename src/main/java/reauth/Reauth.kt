package reauth

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import flipboard.service.FlipboardManager

/** Whether a changed e-mail address should also be updated in the user's saved Smart Lock sign-in. */
object ReauthFeature {

    @JvmStatic
    fun isEnabled(activity: Activity): Boolean =
        !FlipboardManager.skipSmartLock &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
}

/**
 * Keeps the Smart Lock sign-in in step with an account whose e-mail address changed: the sign-in
 * saved under the old address is replaced by one under the new address.
 */
class ReauthHelper(private val activity: Activity) {

    private val client by lazy { Credentials.getClient(activity) }

    private var previousEmail: String? = null
    private var saveRequestCode = -1
    private var onUpdated: (() -> Unit)? = null

    /**
     * Reports whether Smart Lock holds a sign-in for [previousEmail]. When several are saved Smart
     * Lock would have to ask the user which, so the answer is yes.
     */
    fun checkCredentials(previousEmail: String, onChecked: (Boolean) -> Unit) {
        this.previousEmail = previousEmail
        val request = CredentialRequest.Builder().setPasswordLoginSupported(true).build()
        client.request(request).addOnCompleteListener { task ->
            val exception = task.exception
            val saved = when {
                task.isSuccessful -> task.result?.credential?.id == previousEmail
                exception is ResolvableApiException -> exception.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED
                else -> false
            }
            onChecked(saved)
        }
    }

    /**
     * Saves the sign-in under [email] and removes the one under the previous address; [onDone]
     * runs when that is finished, after the user answered Smart Lock if it asked ([requestCode]).
     */
    fun updateCredentials(activity: Activity, email: String, password: String, requestCode: Int, onDone: () -> Unit) {
        previousEmail?.takeIf { it != email }?.let { client.delete(Credential.Builder(it).build()) }
        client.save(Credential.Builder(email).setPassword(password).build()).addOnCompleteListener { task ->
            val exception = task.exception
            if (!task.isSuccessful && exception is ResolvableApiException) {
                try {
                    saveRequestCode = requestCode
                    onUpdated = onDone
                    exception.startResolutionForResult(activity, requestCode)
                } catch (e: IntentSender.SendIntentException) {
                    onUpdated = null
                    onDone()
                }
            } else {
                onDone()
            }
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == saveRequestCode) {
            saveRequestCode = -1
            val onDone = onUpdated
            onUpdated = null
            onDone?.invoke()
        }
    }
}
