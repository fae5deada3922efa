/*
 * Runs the change-password page: two text fields, a submit button, and a server call whose result
 * decides between an error toast and closing the screen. Each edit to either field reruns
 * validate, which sets the field errors and enables the button only when both are clear. submit
 * sends the current and new password on the io scheduler and handles the reply on the main thread.
 * On success, when the reauth helper exists and the account has an email, the saved credential is
 * checked and updated before the activity finishes. onActivityResult2 forwards results to the
 * helper, since the update may launch a screen under REAUTH_REQUEST.
 */
package feedui

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.TextWatcherAdapter
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import reauth.ReauthFeature
import reauth.ReauthHelper
import res.IdRes
import res.LayoutRes
import res.StringRes

/**
 * The change-password page of the account settings (GenericActivity type 0): the current password and a
 * new one that differs from it; the saved credential follows the change.
 */
class DefaultPresenter(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override val title: String = activity.getString(StringRes.change_password)
    override val pageName: String = "change_password"

    /**
     * Inflated with no parent, so any layout params on the layout's root are dropped; the host
     * places the view itself.
     */
    @SuppressLint("InflateParams")
    override val view: View = LayoutInflater.from(activity).inflate(LayoutRes.change_password, null)
    private val currentLayout: TextInputLayout = view.findViewById(IdRes.change_password_current_input_layout)
    private val currentText: TextView = view.findViewById(IdRes.change_password_current)
    private val newLayout: TextInputLayout = view.findViewById(IdRes.change_password_new_input_layout)
    private val newText: TextView = view.findViewById(IdRes.change_password_new)
    private val submitButton: IconButton = view.findViewById(IdRes.change_password_button)
    /**
     * Null when the feature is off; onResult then finishes right after the success toast without
     * touching saved credentials.
     */
    private val reauthHelper = if (ReauthFeature.isEnabled(activity)) ReauthHelper(activity) else null

    init {
        val watcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) = validate()
        }
        currentText.addTextChangedListener(watcher)
        newText.addTextChangedListener(watcher)
        submitButton.setOnClickListener { submit() }
        // Starts disabled because validate only runs on text changes; untouched fields show no
        // error, but the button stays off.
        submitButton.isEnabled = false
    }

    /**
     * Checks run in order. For example, current "abc123" with new "" gives "required", with new
     * "abc12" (5 < 6) gives too short, and with new "abc123" gives "same". Current "abc123" with
     * new "abc1234" clears both errors.
     */
    private fun validate() {
        val current = currentText.text.toString()
        val new = newText.text.toString()
        val required = activity.getString(StringRes.account_reason_required)
        currentLayout.error = if (current.isBlank()) required else null
        newLayout.error = when {
            new.isBlank() -> required
            new.length < MIN_LENGTH -> activity.getString(StringRes.change_password_too_short, MIN_LENGTH)
            new == current -> activity.getString(StringRes.change_password_same)
            else -> null
        }
        // The button follows the errors just set, so any message on either field keeps it off.
        submitButton.isEnabled = currentLayout.error == null && newLayout.error == null
    }

    private fun submit() {
        // Rechecks the enabled state, so a click that still reaches the listener while the button
        // is off sends nothing.
        if (!submitButton.isEnabled) return
        // Captured before the call, so the credential update later uses exactly the password that
        // was sent, even if the field changes meanwhile.
        val newPassword = newText.text.toString()
        submitButton.showLoading(activity.getString(StringRes.change_email_progress))
        // A transport error passes a null message, so onFailure falls back to the network or
        // generic text.
        FlipboardManager.instance.flapClient.client.changePassword(currentText.text.toString(), newPassword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onResult(it, newPassword) }, { onFailure(null) })
    }

    private fun onResult(response: FlipboardBaseResponse, newPassword: String) {
        // A reply that arrives but reports failure shows the server's errormessage when it is not
        // blank.
        if (!response.success) return onFailure(response.errormessage)
        activity.toaster.show(StringRes.change_password_done)
        val email = FlipboardManager.instance.user.getAccount("flipboard")?.email
        val helper = reauthHelper
        // Without a helper or an email for the "flipboard" account, there is nothing to update, so
        // the screen just closes.
        if (helper == null || email.isNullOrBlank()) return activity.finish()
        // Only an already saved credential is updated; the activity finishes in both branches,
        // after the update's callback when there is one.
        helper.checkCredentials(email) { saved ->
            if (saved) helper.updateCredentials(activity, email, newPassword, REAUTH_REQUEST) { activity.finish() } else activity.finish()
        }
    }

    /**
     * Being offline wins over any server message. A blank or null message falls back to the
     * generic failure text.
     */
    private fun onFailure(message: String?) {
        submitButton.hideLoading()
        activity.toaster.showError(when {
            !FlipboardManager.instance.networkManager.isConnected -> activity.getString(StringRes.no_network_connection)
            message.isNullOrBlank() -> activity.getString(StringRes.change_password_failed)
            else -> message
        })
    }

    /**
     * Needed so the helper sees the result of the screen that updateCredentials may open with
     * REAUTH_REQUEST.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        reauthHelper?.handleActivityResult(requestCode, resultCode, data)
    }

    private companion object {
        /**
         * Used both in the length check and as the number formatted into the too-short message.
         */
        const val MIN_LENGTH = 6
        const val REAUTH_REQUEST = 3001
    }
}
