/*
 * Lets the user edit the name, username, bio, avatar and privacy setting of their flipboard
 * account. onCreate fills the fields from the stored account and then attaches watchers, so later
 * edits run refreshSaveButton, which enables the action button only when the name, the bio and the
 * username input are all valid. The button sends the trimmed values through updateUserProfile
 * behind a progress dialog; on completion the local account gets the same values and the activity
 * finishes. The privacy switch is separate from saving and sends its own update through
 * PrivacyHelper as soon as it changes.
 */
package flipboard.activities

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import extensions.bindTo
import com.google.android.material.textfield.TextInputLayout
import dialogs.ProgressDialog
import utils.ViewUtils.resolveColor as getColorCompat
import extensions.observeOnMain
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.TextWatcherAdapter
import flipboard.gui.UsernameTextInput
import flipboard.gui.lazyInteger as bindInteger
import flipboard.gui.bindView
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.PrivacyHelper
import flipboard.util.LinkOpener
import resources.ColorRes
import resources.DimenRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class UpdateAccountActivity : FlipboardActivity() {

    private lateinit var avatarChooserComponent: AvatarChooserComponent
    private val nameEditText: EditText by bindView(IdRes.update_account_name)
    private val usernameEditText: EditText by bindView(IdRes.update_account_username)
    private val bioEditText: EditText by bindView(IdRes.update_account_bio)

    private val nameTextInput: TextInputLayout by bindView(IdRes.update_account_name_input)
    private val usernameTextInput: UsernameTextInput by bindView(IdRes.update_account_username_input)

    private val bioTextInput: TextInputLayout  by bindView(IdRes.update_account_bio_input)

    private val privateToggleContainer: View by bindView(IdRes.update_account_private_toggle_container)
    private val privateToggleSwitch: CompoundButton by bindView(IdRes.update_account_private_toggle)

    private val actionBarButton: TextView by bindView(IdRes.update_account_action_button)

    /**
     * Despite its name, this limit is checked against the name field in validateUsername, not
     * against the username field.
     */
    private val usernameMaxLength: Int by bindInteger(DimenRes.name_max_length)
    private val bioMaxLength: Int by bindInteger(DimenRes.bio_max_length)

    override val pageName get() = "account_update"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        setContentView(LayoutRes.update_account)

        actionBarButton.setOnClickListener(this::onActionButtonClicked)
        privateToggleContainer.setOnClickListener(this::onPrivateContainerClicked)

        val account = FlipboardManager.instance.user.getAccount("flipboard")
        // Without a flipboard account the screen closes before any field or the avatar chooser is
        // set up.
        if (account == null) {
            finish()
            return
        }

        val avatarSubtitle: TextView = findViewById(IdRes.update_account_avatar_subtitle)
        avatarSubtitle.paint?.isUnderlineText = true
        val avatarView: ImageView = findViewById(IdRes.update_account_avatar)
        avatarChooserComponent = AvatarChooserComponent(this, avatarView, avatarSubtitle)
        // Each field is filled before its watcher is attached, so the initial text does not call
        // refreshSaveButton, and the initial switch state sends no privacy update.
        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                refreshSaveButton()
            }
        })
        usernameEditText.setText(account.username)
        // The username field is checked by UsernameTextInput itself, and refreshSaveButton reads
        // the result through hasValidInput.
        usernameTextInput.setOnStateChanged(::refreshSaveButton)
        bioEditText.setText(account.profile.description)
        bioEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                refreshSaveButton()
            }
        })
        privateToggleSwitch.isChecked = FlipboardManager.instance.user.isPrivate
        privateToggleSwitch.setOnCheckedChangeListener(this::onPrivacyToggled)

        findViewById<View>(IdRes.update_account_help).setOnClickListener(::onHelpClicked)
    }

    private fun onPrivateContainerClicked(view: View) {
        // Toggling the switch fires the checked-change listener set in onCreate, so tapping the
        // row sends a privacy update just as tapping the switch does.
        privateToggleSwitch.toggle()
    }

    private fun onHelpClicked(view: View) {
        LinkOpener.openUrl(
            this,
            null,
            FlipboardManager.instance.resolveForUser(AppConfig.getConfig().accountHelpURLString),
            "profile"
        )
    }

    /**
     * Checks the name field and shows the error on nameTextInput. The empty case comes first, so
     * an empty name always gets the required-field error. With a limit of 30, a 31-character name
     * gets the too-long error, and a 30-character name clears any error.
     */
    private fun validateUsername(): Boolean {
        var valid = true

        when {
            nameEditText.text.isEmpty() -> {
                nameTextInput.error = getString(StringRes.required_field_error)
                valid = false
            }
            nameEditText.text.length > usernameMaxLength -> {
                nameTextInput.error = getString(StringRes.text_too_long_error)
                valid = false
            }
            else -> {
                nameTextInput.error = null
            }
        }

        return valid
    }

    /**
     * The bio may be empty; only its length is checked against bioMaxLength.
     */
    private fun validateBio(): Boolean {
        var valid = true

        when {
            bioEditText.text.length > bioMaxLength -> {
                bioTextInput.error = getString(StringRes.text_too_long_error)
                valid = false
            }
            else -> {
                bioTextInput.error = null
            }
        }

        return valid
    }

    private fun onPrivacyToggled(buttonView: CompoundButton, isChecked: Boolean) {
        // Toggle controls are disabled while the change is pending; a cancelled change flips the switch back
        PrivacyHelper.updatePrivacy(
            this,
            isChecked,
            {
                privateToggleContainer.isEnabled = false
                privateToggleSwitch.isEnabled = false

            }, {
                privateToggleContainer.isEnabled = true
                privateToggleSwitch.isEnabled = true
            }, {
                privateToggleSwitch.toggle()
            }
        )
    }

    private fun onActionButtonClicked(button: View) {
        submitUpdate()
    }

    /**
     * Because of the short-circuit &&, an invalid name stops validateBio from running, so the bio
     * error text is not refreshed until the name is valid. No call is made in onCreate, so the
     * button state is first computed on the first edit.
     */
    fun refreshSaveButton() {
        val saveEnabled = validateUsername() && validateBio() && usernameTextInput.hasValidInput

        actionBarButton.isEnabled = saveEnabled
        // The text color follows the enabled state, so a disabled button looks disabled.
        actionBarButton.setTextColor(getColorCompat(this, if (saveEnabled) ColorRes.action_enabled else ColorRes.action_disabled))
    }

    private fun submitUpdate() {
        // When isTouching() is true, the tap is ignored and no dialog is shown.
        if (FlipboardManager.instance.isTouching()) {
            return
        }

        // The values are trimmed only here, so validation above counted any surrounding spaces.
        // The same trimmed values are passed to onUpdateSuccess, so the local account matches what
        // was sent.
        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl

        val dialog = ProgressDialog(this, StringRes.update_account_progress)
            .apply {
                // Cancelling only dismisses the dialog; the update chain set up below is not
                // stopped here.
                setOnCancelListener(::onProgressCancelled)
                showDialog(this)
            }

        // observeOnMain runs the callbacks on the main thread, where they touch views and the
        // dialog. Completion goes to onUpdateSuccess and failure to onUpdateError, so subscribe()
        // needs no handlers of its own.
        FlipboardManager.instance.updateUserProfile(name, avatarUrl, bio, username)
            .observeOnMain()
            .doOnComplete { onUpdateSuccess(dialog, username, name, bio, avatarUrl) }
            .doOnError { onUpdateError(dialog, it) }
            .bindTo(this)
            .subscribe()
    }

    private fun onProgressCancelled(dialog: DialogInterface) {
        dismissDialog(dialog)
    }

    private fun onUpdateSuccess(
        dialog: DialogInterface,
        username: String,
        name: String,
        bio: String,
        avatarUrl: String?
    ) {
        // Copies the saved values into the cached account so it matches the server without a
        // reload; if the account is gone by now, the update is skipped.
        FlipboardManager.instance
            .user
            .getAccount("flipboard")
            ?.apply {
                setUsername(username)
                setName(name)
                profile.description = bio
                setAvatarUrl(avatarUrl)
            }
        // The dialog is dismissed before finish() so it is not left attached to a finishing
        // activity.
        dismissDialog(dialog)
        finish()
        refreshAfterUpdate()
    }

    private fun onUpdateError(dialog: DialogInterface, throwable: Throwable) {
        dismissDialog(dialog)
        // The throwable is not inspected. A missing network gives the unavailable message, and any
        // other failure gives the generic update error.
        val errorMessage = when {
            !FlipboardManager.instance.networkManager.isAvailable -> getString(StringRes.unavailable_error)
            else -> getString(StringRes.update_account_error)
        }
        errorHelper.showError(errorMessage)
    }

}
