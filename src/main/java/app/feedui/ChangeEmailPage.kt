/*
 * Runs a form for changing the email of the signed-in "flipboard" account. Each field's watcher
 * sets or clears its own error as the user types. A shared watcher then enables the submit button
 * only when both fields are non-blank and neither has an error. The Done action, the Enter key or
 * a click calls submit, which sends the new email and password and handles the reply on the main
 * thread. On success the stored services are refreshed and the activity finishes, after an
 * optional credential update; on failure a toast is shown and the button leaves its loading state.
 */
package app.feedui

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.TextWatcherAdapter
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import reauth.ReauthFeature
import reauth.ReauthHelper
import res.ColorRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import events.EditionChangedEvent
import utils.ViewUtils

class ChangeEmailPage(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override val title: String = activity.getString(StringRes.change_email)
    private val analyticsName = "change_email"
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(LayoutRes.change_email, null)
    private val currentEmailText: TextView = contentView.findViewById(IdRes.change_email_current)
    private val newEmailLayout: TextInputLayout = contentView.findViewById(IdRes.change_email_new_input_layout)
    private val newEmailEditText: TextView = contentView.findViewById(IdRes.change_email_new)
    private val passwordLayout: TextInputLayout = contentView.findViewById(IdRes.change_email_password_input_layout)
    private val passwordEditText: TextView = contentView.findViewById(IdRes.change_email_password)
    private val submitButton: IconButton = contentView.findViewById(IdRes.change_email_button)

    private val disabledTintColor = ViewUtils.resolveColor(activity, ColorRes.button_disabled_background)
    private val enabledTintColor = ViewUtils.resolveColor(activity, ColorRes.button_enabled_background)
    private val enabledTextColor = ViewUtils.resolveColor(activity, ColorRes.button_enabled_text)
    private val disabledTextColor = ViewUtils.resolveColor(activity, ColorRes.button_disabled_text)
    /**
     * Null when the reauth feature is off. The result handler then finishes right away, and
     * activity results are ignored.
     */
    private val reauthHelper = if (ReauthFeature.isEnabled(activity)) ReauthHelper(activity) else null

    /**
     * Read once at construction. The validator uses it to reject an unchanged address, and the
     * reauth step uses it as the previous email. It is null when there is no "flipboard" account.
     */
    private val currentEmail: String? = FlipboardManager.instance.user.getAccount("flipboard")?.email

    init {
        currentEmailText.text = currentEmail
        val requiredError = activity.getString(StringRes.account_reason_required)
        val invalidEmailError = activity.getString(StringRes.account_reason_invalid_email)
        // The checks run in order: blank gives the required error, a malformed address gives the
        // invalid error, and an exact match with the current email also gives the invalid error.
        // For example, retyping the current address unchanged shows "invalid" even though its
        // format is fine.
        newEmailEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                val s = editable.toString()
                newEmailLayout.error = when {
                    s.isBlank() -> requiredError
                    !Patterns.EMAIL_ADDRESS.matcher(s).matches() -> invalidEmailError
                    s == currentEmail -> invalidEmailError
                    else -> null
                }
            }
        })
        passwordEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                val s = editable.toString()
                passwordLayout.error = if (s.isBlank()) requiredError else null
            }
        })

        // This watcher is added after the per-field validators, and a TextView calls its watchers
        // in the order they were added. So it reads the errors those validators have just set for
        // the same edit.
        val textChangeListener = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val enabled = !newEmailEditText.text.isBlank() && !passwordEditText.text.isBlank()
                setSubmitState(enabled && newEmailLayout.error == null && passwordLayout.error == null)
            }
        }
        newEmailEditText.addTextChangedListener(textChangeListener)
        passwordEditText.addTextChangedListener(textChangeListener)

        val keyListener = TextView.OnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
        newEmailEditText.setOnEditorActionListener(keyListener)
        passwordEditText.setOnEditorActionListener(keyListener)
        submitButton.setOnClickListener { v -> onSubmitClick(v) }
        // No watcher has run yet for the empty fields, so the button has to start out disabled
        // here.
        setSubmitState(false)
    }


    /**
     * Applies the same readiness test as the button, and only for IME Done or an Enter key event.
     * Returning false lets the TextView fall back to its default handling of the action.
     */
    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val shouldSubmit = !newEmailEditText.text.isBlank() && !passwordEditText.text.isBlank() &&
                newEmailLayout.error == null && passwordLayout.error == null &&
                (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))

        if (shouldSubmit) {
            submit()
        }
        return shouldSubmit
    }

    private fun onSubmitClick(view: View) {
        submit()
    }

    private fun submit() {
        // Both the button click and the editor action come through this check before anything is
        // sent.
        if (!submitButton.isClickable) {
            return
        }
        ViewUtils.hideKeyboard(activity, contentView)
        submitButton.showLoading(activity.getString(StringRes.change_email_progress))
        val newEmail = newEmailEditText.text.toString()
        val password = passwordEditText.text.toString()
        val submitRequest = FlipboardManager.instance.flapClient.client
                .updateUserEmail(newEmail, password)
        // Success is handled with the password captured here, so the credential update can use it.
        // Errors only take the button out of its loading state.
        ViewUtils.observeOnMain(ViewUtils.toObservable(submitRequest))
                .doOnNext { userInfo -> onUpdateEmailResult(password, userInfo) }
                .doOnError { error -> onUpdateEmailError(error) }
                .subscribe(EditionChangedEvent())
    }

    private fun onUpdateEmailResult(password: String, userInfo: UserInfo?) {
        if (userInfo!!.success) {
            val instance = FlipboardManager.instance
            // The services are replaced first, so the account read next carries the email as the
            // server now reports it.
            instance.user.setServices(userInfo.myServices)
            val account = instance.user.getAccount("flipboard")
            val previousEmail = currentEmail
            val updatedEmail = account?.email
            // Reauth runs only when a helper exists and both the old and the new email are
            // non-blank. Otherwise control falls through to the plain finish below.
            reauthHelper?.let { helper ->
                if (!previousEmail.isNullOrBlank() && !updatedEmail.isNullOrBlank()) {
                    helper.checkCredentials(previousEmail) { shouldReauth: Boolean ->
                        if (shouldReauth) {
                            helper.updateCredentials(activity, updatedEmail, password, 3000) {
                                activity.finish()
                            }
                        } else {
                            activity.finish()
                        }
                    }
                    // In this branch the activity is finished inside the callbacks, so returning
                    // here stops an early finish before the credential check replies.
                    return
                }
            }
            activity.finish()
        } else {
            var errorMessage = userInfo.errormessage
            // A lost connection takes priority over any server message. A blank server message is
            // replaced by the generic failure text.
            if (!FlipboardManager.instance.networkManager.isConnected) {
                errorMessage = activity.getString(StringRes.no_network_connection)
            } else if (errorMessage.isNullOrBlank()) {
                errorMessage = activity.getString(StringRes.change_email_failed)
            }
            activity.toaster.show(errorMessage)
            submitButton.hideLoading()
        }
    }

    /**
     * No message is shown here; the button is simply usable again.
     */
    private fun onUpdateEmailError(error: Throwable) {
        submitButton.hideLoading()
    }


    override val pageName: String get() = analyticsName
    override val view: View get() = contentView

    /**
     * Passes results to the reauth helper so it can finish any flow it started. Nothing happens
     * when the feature is off.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        reauthHelper?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * The enabled flag and the colors are always set together, so the button's look matches
     * whether it can be pressed.
     */
    private fun setSubmitState(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledTintColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledTintColor)
        }
    }
}
