/*
 * Runs the account entry screen. A ViewFlipper moves through a button page, an email/username and
 * password page, a check-your-email page and a profile details page. The step and input mode live
 * in a ViewModel, so they outlast activity recreation. Single-sign-on, stored credentials and
 * login links go through LoginHelper and SignInUtil, which call back into this activity's
 * SignInListener methods; typed passwords use a local listener instead. Text watchers validate
 * each field and enable the next buttons, and a preference flag marks a new account whose details
 * are still pending. Every successful exit goes through finishWithResult, which sets the result,
 * posts a login event and slides the screen away before the real finish.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import app.R
import app.feedui.BaseViewModel
import app.feedui.ListItem
import login.LoginResult
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import events.AccountEventBus
import events.ExistingAccountLoginEvent
import events.LoginEvent
import events.NewAccountLoginEvent
import utils.StringUtils.format as formatString
import extensions.hideKeyboard
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.FLToast
import flipboard.gui.IconButton
import flipboard.gui.TextWatcherAdapter
import flipboard.gui.UsernameEditText
import flipboard.gui.bindView
import flipboard.gui.lazyColor as lazyAndroidColor
import flipboard.gui.lazyInteger
import flipboard.gui.lazyString
import flipboard.gui.section.setupTosAndPrivacyText
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.AppConfig
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LinkOpener
import flipboard.util.SignInUtil
import helpers.LoginUsage
import helpers.OnboardingHelper
import extensions.bindTo
import helpers.setDialogTitle
import login.CredentialHelper
import login.LoginHelper
import login.LoginHelperCallback
import rx.ObserverAdapter
import validation.RegexValidator
import validation.Validator

/**
 * Serves as the SignInListener for single-sign-on, login-link and stored-credential sign-ins, and
 * as the LoginHelperCallback that receives service tokens.
 */
class AccountLoginActivity : FlipboardActivity(), SignInUtil.SignInListener, LoginHelperCallback {

    /**
     * Holds the state that must survive recreation, since the provider returns the same instance
     * for this activity across configuration changes; onCreate restores the step and input mode
     * from it.
     */
    protected class LoginViewModel : BaseViewModel() {
        /** `true` once a sign-in has succeeded */
        var loggingIn = false

        /** During signup/login, tracks the ID for the current credential */
        var credentialId: String? = null

        /**
         * Guards initializeOnce so its block runs on the first onCreate only.
         */
        private var initialized = false

        /** The current login-related step the user is viewing */
        var step = LoginStep.BUTTONS

        /** The current mode of the email input step */
        var inputMode = LoginInputType.INPUT_EMAIL

        /** Latest text entered by the user */
        var typedInput = ""

        /**
         * Runs the block against this ViewModel the first time it is called and ignores later
         * calls, so a recreated activity does not overwrite an input mode the user has already
         * moved to.
         */
        fun initializeOnce(initialization: LoginViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }

    /**
     * Hands the base class the same lazily created instance the activity uses, so both read and
     * write one state object.
     */
    override fun createViewModel(): LoginViewModel = viewModel

    override val pageName get() = "account_login"

    /**
     * Binds the same view as viewFlipper; this handle is used for the slide-up when opening and
     * the slide-down in finish.
     */
    private val contentLayout: View by bindView(R.id.container)
    private val viewFlipper: ViewFlipper by bindView(R.id.container)

    private val skipButton: View by bindView(R.id.login_skip)

    private val buttonsHeaderTextView: TextView by bindView(R.id.login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bindView(R.id.login_buttons_subheader)
    private val emailButton: IconButton by bindView(R.id.login_email_button)
    private val emailButtonMagicLink: TextView by bindView(R.id.login_email_button_magic_link)
    private val googleSsoButton: View by bindView(R.id.login_google)
    private val facebookSsoButton: View by bindView(R.id.login_facebook)
    private val twitterSsoButton: View by bindView(R.id.login_twitter)
    private val samsungSsoButton: View by bindView(R.id.login_samsung)
    private val tosAndPrivacyTextView: TextView by bindView(R.id.login_help)

    private val emailHeaderTextView: TextView by bindView(R.id.login_email_header)
    private val emailSubheaderTextView: TextView by bindView(R.id.login_email_description)
    private val usernameOrEmailInputLayout: TextInputLayout by bindView(R.id.login_username_or_email_input_layout)
    private val usernameOrEmailEditText: EditText by bindView(R.id.login_username_or_email)

    private val avatarImageView: ImageView by bindView(R.id.login_avatar)
    private val fullNameEditText: FLEditText by bindView(R.id.login_full_name)
    private val usernameEditText: UsernameEditText by bindView(R.id.login_username)
    private val passwordInputLayout: TextInputLayout by bindView(R.id.login_password_input_layout)
    private val passwordEditText: EditText by bindView(R.id.login_password)
    private val helpLinkTextView: TextView by bindView(R.id.login_password_help)
    private val emailNextButton: IconButton by bindView(R.id.login_email_next)
    private val detailsNextButton: IconButton by bindView(R.id.login_details_next)

    /**
     * Created in onCreate before any click listener is attached; onActivityResult and every
     * sign-in button rely on it.
     */
    private lateinit var loginHelper: LoginHelper

    private lateinit var avatarChooserComponent: AvatarChooserComponent

    /**
     * All three are read once from the launching intent in onCreate. isLoginOnly changes the
     * headers, the email mode and whether a valid unused email can lead to signup.
     */
    private var isLoginOnly = false
    private var inFirstLaunch = false
    private var initializedFromBriefing = false

    // Strings and colors
    private val maxInputLength by lazyInteger(R.integer.login_max_input_length)
    /**
     * Set together with isEnabled on both next buttons so a disabled button also looks disabled.
     */
    private val enabledTextColor by lazyAndroidColor(R.color.text_link)
    private val disabledTextColor by lazyAndroidColor(R.color.disabled_text)
    private val emptyFieldError by lazyString(R.string.empty_error_with_field)
    private val invalidUsernameMessage by lazyString(R.string.invalid_username_message)
    private val invalidEmailMessage by lazyString(R.string.email_invalid_message)
    /**
     * Formatted once, on first use, with the configured minimum password length.
     */
    private val passwordTooShortMessage by lazy {
        getString(R.string.text_view_word_limit_min, AppConfig.get().passwordMinLength)
    }
    private val maxLengthMessage by lazyString(R.string.input_too_long_message)
    /**
     * The password submit shows defaultLoadingText for login and loadingText for signup.
     */
    private val defaultLoadingText by lazyString(R.string.button_text_loading)
    private val loadingText by lazyString(R.string.button_text_please_wait)

    /**
     * Analytics source; stays "unknown" when the intent has no nav-from extra, and the value
     * "login_link" selects the error toast at the end of onCreate.
     */
    private var navFrom: String = "unknown"

    /** The email input mode the user returns to from the password input */
    private var inputMode = LoginInputType.INPUT_EMAIL

    /**
     * Resolved lazily, so the lookup happens only once the activity is attached; createViewModel
     * and all step handling read this one instance.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }

    // Validators
    private val nonEmptyValidator by lazy { NonEmptyValidator(emptyFieldError) }
    /**
     * Built on the platform email pattern; submitEmail uses it to decide whether the typed text is
     * checked as an email or as a username.
     */
    private val emailValidator by lazy {
        RegexValidator(
            invalidEmailMessage,
            Patterns.EMAIL_ADDRESS.pattern()
        )
    }
    /**
     * Pattern of one or more characters without '@'; it is added to the full-name field's
     * validators below.
     */
    private val usernameValidator by lazy {
        RegexValidator(invalidUsernameMessage, "[^@]+")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared before the content is set; the screen supplies its own slide animation in the
        // post block below and in finish.
        shouldApplyDefaultTransition = false
        setContentView(R.layout.account_login_view)

        isLoginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom

        // Skip finishes with RESULT_OK and no data, so startForResult reports success with the
        // existing-account flag false.
        if (intent.getBooleanExtra("extra_show_skip_button", false)) {
            skipButton.setOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            skipButton.visibility = View.GONE
        }

        setupTosAndPrivacyText(tosAndPrivacyTextView, navFrom)

        // The second argument is true when the intent says the screen came from briefing or the
        // manager is in briefing mode.
        loginHelper = LoginHelper(this, initializedFromBriefing || FlipboardManager.instance.isBriefingMode(), this)
        // Each single-sign-on button is hidden when the helper reports its method as unavailable.
        if (!loginHelper.isGoogleAvailable(131)) {
            googleSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isFacebookAvailable()) {
            facebookSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isTwitterAvailable()) {
            twitterSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isSamsungAvailable(133, 134)) {
            samsungSsoButton.visibility = View.GONE
        }

        // Querying intent for briefing action type
        val briefingActionType = intent.getIntExtra("briefing_action_type", -1)
        // Types 1 and 2 come from the ListItem.type put in by openFromBriefing or startForResult.
        // The default -1 means no briefing action and falls through to the plain login or signup
        // header.
        val briefingTopicName = intent.getStringExtra("briefing_topic_name")
        if (briefingActionType == 1) {
            if (briefingTopicName != null) {
                buttonsHeaderTextView.text = formatString(getString(R.string.briefing_action_subscribe_new_topic_NOTRANS), briefingTopicName)
            } else {
                buttonsHeaderTextView.text = getString(R.string.briefing_follow_new_header)
            }
        } else if (briefingActionType == 2) {
            buttonsHeaderTextView.text = getString(R.string.briefing_action_like_topic_NOTRANS)
        } else {
            buttonsHeaderTextView.text = getString(if (isLoginOnly) R.string.flipboard_login else R.string.find_and_join_id_NOTRANS)
        }
        // Both briefing types share one subheader that names the topic when a title was passed,
        // else a generic follow subheader.
        if (briefingActionType == 1 || briefingActionType == 2) {
            if (briefingTopicName != null) {
                buttonsSubheaderTextView.text = formatString(getString(R.string.briefing_action_subscribe_new_accounts_subheader_NOTRANS), briefingTopicName)
            } else {
                buttonsSubheaderTextView.text = getString(R.string.briefing_follow_new_subheader)
            }
        } else {
            buttonsSubheaderTextView.text = getString(if (isLoginOnly) R.string.account_login_or_subheader_in_briefing else R.string.account_signup_or_subheader_in_briefing)
        }

        // Initial state
        emailNextButton.isEnabled = false

        // Any real change to the email field calls setInputMode(inputMode), which drops back to
        // email entry and clears the password. Editing the address after reaching the password
        // page therefore forces a new check. The typedInput comparison skips this when the text is
        // set to what it already was.
        usernameOrEmailEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val enteredText = s.toString()
                if (viewModel.typedInput != enteredText) {
                    viewModel.typedInput = enteredText
                    setInputMode(inputMode)
                }
                // Blank text gets the empty-field error, text matching neither the email pattern
                // nor UsernameEditText.usernamePattern gets invalidEmailMessage, and anything else
                // clears the error.
                usernameOrEmailInputLayout.error = when {
                    enteredText.isBlank() -> emptyFieldError
                    !Patterns.EMAIL_ADDRESS.matcher(enteredText).matches() && !UsernameEditText.usernamePattern.matcher(enteredText).matches() -> invalidEmailMessage
                    else -> null
                }
            }
        })

        // Shared by the email and password fields and added after each field's validating watcher,
        // so it runs second and reads the error that watcher just set.
        val loginButtonStateUpdater = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                // When viewModel.inputMode equals the activity's inputMode, the page is in email
                // entry and only the email error counts. In any password mode both errors must be
                // clear.
                val isNextEnabled = if (viewModel.inputMode == inputMode) {
                    usernameOrEmailInputLayout.error == null
                } else {
                    usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }
                emailNextButton.isEnabled = isNextEnabled
                emailNextButton.setTextColor(if (isNextEnabled) enabledTextColor else disabledTextColor)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(loginButtonStateUpdater)

        passwordEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val enteredText = s.toString()
                // Example: if the configured minimum were 8, "secret" (6 characters) is rejected
                // in a mode whose enforcePasswordCharacterLimit is true and accepted in one where
                // it is false.
                passwordInputLayout.error = if (enteredText.isBlank()) {
                    emptyFieldError
                } else if (viewModel.inputMode.enforcePasswordCharacterLimit && enteredText.length < AppConfig.get().passwordMinLength) {
                    passwordTooShortMessage
                } else {
                    null
                }
            }
        })
        passwordEditText.addTextChangedListener(loginButtonStateUpdater)

        // Enabled only through updateDetailsNextButton, which runs on each full-name edit and each
        // username state change.
        detailsNextButton.isEnabled = false
        fullNameEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) = updateDetailsNextButton()
        })
        usernameEditText.setOnStateChanged {
            updateDetailsNextButton()
        }

        // The full name must be non-blank, satisfy the no-'@' pattern validator and be at most
        // maxInputLength characters long; updateDetailsNextButton asks the field whether all of
        // these pass.
        fullNameEditText.addValidator(nonEmptyValidator).addValidator(usernameValidator).addValidator(object : Validator(maxLengthMessage) {
            override fun validate(text: CharSequence, allowEmpty: Boolean): Boolean {
                return text.length <= maxInputLength
            }
        })

        // The username may be left empty on the details page.
        usernameEditText.setAllowEmptyInput(true)

        // Picking an avatar moves focus to the first empty details field.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView, onImageSelected = { focusEmptyField() })

        // A signed-in user whose pending-details flag is still set (it is written when a new
        // account is created) goes straight back to the details page. loggingIn is set so
        // onDestroy does not log an abandoned exit.
        if (!FlipboardManager.instance.user.isAnonymous() && FlipboardManager.instance.prefs.getBoolean("pref_pending_account_details", false)) {
            // Show details screen
            viewModel.loggingIn = true
            showDetailsStep()
        } else {
            // Entry is logged for the restored step only when the details page is not being
            // reopened.
            LoginUsage.logEnter(inFirstLaunch, viewModel.step.usageName, navFrom)
        }

        // Recomputed on every onCreate from isLoginOnly. Only the ViewModel's current mode is
        // seeded from it, and only once through initializeOnce.
        inputMode = if (isLoginOnly) LoginInputType.INPUT_EMAIL_LOGIN_ONLY else LoginInputType.INPUT_EMAIL
        viewModel.initializeOnce {
            this.inputMode = this@AccountLoginActivity.inputMode
        }
        // Restores the step and mode kept in the ViewModel; on a first launch these are BUTTONS
        // and the email mode chosen just above.
        showStep(viewModel.step)
        setInputMode(viewModel.inputMode)
        emailButton.setOnClickListener { startLogin() }
        emailButtonMagicLink.setOnClickListener { startMagicLink() }
        googleSsoButton.setOnClickListener { loginHelper.signIn(SignInUtil.SignInMethod.google, inFirstLaunch, isLoginOnly, navFrom) }
        facebookSsoButton.setOnClickListener { loginHelper.signIn(SignInUtil.SignInMethod.facebook, inFirstLaunch, isLoginOnly, navFrom) }
        twitterSsoButton.setOnClickListener { loginHelper.signIn(SignInUtil.SignInMethod.twitter, inFirstLaunch, isLoginOnly, navFrom) }
        samsungSsoButton.setOnClickListener { loginHelper.signIn(SignInUtil.SignInMethod.samsung, inFirstLaunch, isLoginOnly, navFrom) }
        helpLinkTextView.setOnClickListener { openHelp() }
        emailNextButton.setOnClickListener { submitCurrentInput() }
        detailsNextButton.setOnClickListener { submitDetails() }
        emailButtonMagicLink.visibility = View.GONE

        // Returns true, consuming the action, only when it counts as next; other IME actions keep
        // their default handling.
        usernameOrEmailEditText.setOnEditorActionListener { _, actionId, event ->
            val isNext = actionId == EditorInfo.IME_ACTION_NEXT || event?.keyCode == KeyEvent.KEYCODE_ENTER
            if (isNext) {
                submitCurrentInput()
            }
            isNext
        }
        passwordEditText.setOnEditorActionListener { _, actionId, event ->
            val isDone = actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER
            // Done or Enter submits only while the password has no validation error; otherwise the
            // action is not consumed.
            val shouldSubmit = isDone && passwordInputLayout.error == null
            if (shouldSubmit) {
                submitPassword()
            }
            shouldSubmit
        }

        // Posted so the view has been laid out and its height is known; the content starts one
        // full height lower and slides up over 300 ms.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
        }

        // Both extras come from openFromLoginLink. When both are present, the link sign-in reports
        // to this activity's SignInListener methods, which dismiss the progress dialog shown
        // first.
        val verifyEmail = intent.getStringExtra("login_link_email")
        val verifyToken = intent.getStringExtra("login_link_token")
        if (!verifyEmail.isNullOrEmpty() && !verifyToken.isNullOrEmpty()) {
            // User entered the app through a login link
            showProgress(true)
            SignInUtil.loginWithLink(verifyEmail, verifyToken, this)
        } else if (navFrom == "login_link") {
            // Opened from a login link without an email or token
            FLToast.showError(this, getString(R.string.get_started_error_message))
        }
    }

    /**
     * The real finish is deferred until the slide-down animation ends. Callers such as
     * finishWithResult therefore return while the activity is still alive, and their later steps
     * still run.
     */
    override fun finish() {
        contentLayout.animate()
            .translationY(contentLayout.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super@AccountLoginActivity.finish()
                }
            })
    }

    /**
     * Forwards every result so the helper can complete the single-sign-on and credential requests
     * it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        // An exit is logged as unfinished only when no sign-in succeeded and the details page was
        // not reopened in this instance.
        if (!viewModel.loggingIn) {
            LoginUsage.logExit(inFirstLaunch, viewModel.step.usageName, navFrom, null, false, null, 0)
        }
    }

    /**
     * Switches the email page between its modes. The mode is stored before the password is
     * cleared, because clearing fires the password watchers, which then judge against the new
     * mode. The error is cleared after that, because that watcher sets the empty-field error for
     * the blank text.
     */
    private fun setInputMode(inputType: LoginInputType) {
        viewModel.inputMode = inputType
        emailHeaderTextView.setText(inputType.headerTextResId)
        emailSubheaderTextView.setText(inputType.subheaderTextResId)
        emailNextButton.setText(inputType.buttonTextResId)
        passwordEditText.setText(null)
        passwordInputLayout.error = null
        // The password field is only needed outside the email input mode
        if (inputType == inputMode) {
            passwordInputLayout.visibility = View.GONE
        } else {
            passwordInputLayout.visibility = View.VISIBLE
            // Focus moves to the password field only when it becomes visible.
            passwordEditText.requestFocus()
        }
        // The help link appears only while logging in to an existing account.
        helpLinkTextView.visibility = if (inputType == LoginInputType.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /**
     * Writes the ViewModel first so onBackPressed and recreation see the new step; step.index
     * selects the flipper child.
     */
    private fun showStep(step: LoginStep) {
        viewModel.step = step
        viewFlipper.displayedChild = step.index
    }

    /**
     * Slides in from the end, shows the details page, logs entry for it and focuses the first
     * empty field.
     */
    private fun showDetailsStep() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        val step = LoginStep.DETAILS_INPUT
        showStep(step)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, step.usageName)
            .submit()
        focusEmptyField()
    }

    /**
     * Fills the email input step from [credential], or clears it, and shows that step
     */
    private fun showEmailInput(credential: SignInUtil.UserCredential?) {
        if (credential != null) {
            viewModel.credentialId = credential.id
            usernameOrEmailEditText.setText(credential.email)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.name)
        } else {
            viewModel.credentialId = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        // Runs after the setText calls, because the watchers set empty-field errors for cleared
        // fields and may reset the input mode.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null
        val emailStep = LoginStep.EMAIL_INPUT
        // Animates and logs entry only when arriving from another step, so repeated calls while on
        // the email page are not logged again.
        if (viewModel.step != emailStep) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            showStep(emailStep)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, emailStep.usageName)
                .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else LoginUsage.methodEventData())
                .submit()
        }
        // A prefilled email, for example from a selected credential, is checked at once; an empty
        // field just takes focus.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            submitEmail()
        }
    }

    /**
     * Called for single-sign-on, login-link and stored-credential sign-ins. An existing user
     * finishes with true. A new user gets the account's name prefilled and the pending-details
     * flag saved, so a relaunch before the details are submitted reopens the details page.
     */
    override fun onSignInSuccess(signInMethod: SignInUtil.SignInMethod, isExistingUser: Boolean, credential: SignInUtil.UserCredential?) {
        viewModel.loggingIn = true
        LoginUsage.logExit(inFirstLaunch, viewModel.step.usageName, navFrom, signInMethod, isExistingUser, credential, 1)
        OnboardingHelper.onUserSignedIn(isExistingUser)
        dismissProgress()
        if (isExistingUser) {
            finishWithResult(true)
        } else {
            fullNameEditText.setText(FlipboardManager.instance.user.getAccount("flipboard")?.name)
            FlipboardManager.instance.prefs.edit {
                putBoolean("pref_pending_account_details", true)
            }
            showDetailsStep()
        }
    }

    /**
     * Sends the received service token to the server sign-in; the progress dialog shown here is
     * dismissed by the success or failure callback.
     */
    override fun onServiceTokenReceived(serviceId: String, token: String, username: String?, password: String?) {
        showProgress(true)
        SignInUtil.loginWithService(serviceId, token, username, password, isLoginOnly, this)
    }

    /**
     * After the error dialog, a failed credential whose fromSmartLock flag is set is deleted
     * through the helper.
     */
    override fun onSignInFailure(message: String?, credential: SignInUtil.UserCredential?) {
        dismissProgress()
        showErrorDialog(true, message)
        if (credential != null && credential.fromSmartLock) {
            loginHelper.deleteCredential(credential)
        }
    }

    /**
     * Only logs the cancellation; nothing on screen changes.
     */
    override fun onSignInCancelled(signInMethod: SignInUtil.SignInMethod) {
        SignInUtil.logSignInFailure(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLoginOnly)
    }

    /**
     * Maps the service id to a sign-in method for logging, then shows the same dialog as any other
     * failure, with no credential to delete.
     */
    override fun onServiceSignInError(serviceId: String, message: String?, reason: String?) {
        SignInUtil.logSignInFailure(reason, SignInUtil.signInMethodForService(serviceId), isLoginOnly)
        onSignInFailure(message, null)
    }

    /**
     * true shows the loading text and false the please-wait text; the user cannot cancel the
     * dialog.
     */
    private fun showProgress(loading: Boolean) {
        loadingIndicator()
            .setMessage(if (loading) R.string.button_text_loading else R.string.button_text_please_wait)
            .setCancelable(false)
            .show()
    }

    /**
     * Request a login link for the entered email.
     */
    private fun requestLoginLink() {
        hideKeyboard(this)

        // The address is trimmed before it is sent. A null error message means success and slides
        // in the check-your-email page; any message is shown in the help dialog.
        val email = usernameOrEmailEditText.text.toString().trim()
        SignInUtil.requestLoginLink(email) { errorMessage: String? ->
            if (errorMessage == null) {
                viewFlipper.setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_end)
                viewFlipper.setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_start)
                showStep(LoginStep.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showErrorDialog(true, errorMessage)
            }
        }
    }

    /* Event handling and UI logic */
    private fun submitCurrentInput() {
        // Order matters. Magic-link mode is checked first. The second branch compares against the
        // activity's current email mode, so it matches INPUT_EMAIL or INPUT_EMAIL_LOGIN_ONLY.
        // Every other mode is treated as password entry.
        when (viewModel.inputMode) {
            LoginInputType.INPUT_EMAIL_MAGIC_LINK -> requestLoginLink()
            inputMode -> submitEmail()
            else -> submitPassword()
        }
    }

    /**
     * Checks whether the entered email or username belongs to an account and moves on to the password input.
     */
    private fun submitEmail() {
        // When offline, it only logs a failure and returns, with no message and no loading state.
        if (LoginUsage.isOffline(this)) {
            SignInUtil.logSignInFailure(UsageEvent.EventDataType.no_network.name, SignInUtil.SignInMethod.flipboard, isLoginOnly)
            return
        }
        // Text matching the email pattern is checked as an email; anything else is checked as a
        // username.
        emailNextButton.showLoading(null)
        val input = usernameOrEmailEditText.text.toString()
        if (emailValidator.validate(input, false)) {
            // For an email, a valid response outside login-only mode leads to signup password
            // entry, error code 3109 leads to login password entry, and any other response marks
            // the field invalid. Responses for text the user has since changed are dropped without
            // changing the mode.
            FlipboardManager.instance.flapClient.client.checkEmail(input)
                .subscribeOnIo()
                // Ignore responses for input the user has changed since
                .filter { usernameOrEmailEditText.text.toString() == input }
                .observeOnMain()
                .doOnNext { response ->
                    if (!isLoginOnly && response.valid) {
                        setInputMode(LoginInputType.INPUT_PASSWORD_SIGNUP)
                    } else if (response.errorcode == 3109) {
                        setInputMode(LoginInputType.INPUT_PASSWORD_LOGIN)
                    } else {
                        usernameOrEmailInputLayout.error = invalidEmailMessage
                    }
                }
                .doFinally { emailNextButton.hideLoading() }
                .subscribe(ObserverAdapter<CheckEmailResponse>())
        } else {
            // For a username, "available" means no account uses it, so the field is marked
            // invalid; a taken name leads to login password entry.
            FlipboardManager.instance.flapClient.client.checkUsernameAvailability(input)
                .subscribeOnIo()
                // Ignore responses for input the user has changed since
                .filter { usernameOrEmailEditText.text.toString() == input }
                .observeOnMain()
                .doOnNext { response ->
                    if (response.available) {
                        usernameOrEmailInputLayout.error = invalidEmailMessage
                    } else {
                        setInputMode(LoginInputType.INPUT_PASSWORD_LOGIN)
                    }
                }
                .doFinally { emailNextButton.hideLoading() }
                .subscribe(ObserverAdapter<CheckUsernameResponse>())
        }
    }

    /**
     * Uses the mode set by submitEmail: INPUT_PASSWORD_LOGIN logs in and any other mode signs up.
     */
    private fun submitPassword() {
        val isLogin = viewModel.inputMode == LoginInputType.INPUT_PASSWORD_LOGIN
        if (LoginUsage.isOffline(this)) {
            SignInUtil.logSignInFailure(UsageEvent.EventDataType.no_network.name, SignInUtil.SignInMethod.flipboard, isLogin)
            return
        }

        // Returns without submitting while the next button is not clickable.
        if (!emailNextButton.isClickable) return

        emailNextButton.showLoading(if (isLogin) defaultLoadingText else loadingText)

        val usernameOrEmail = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        // A local listener used only for typed passwords, separate from the activity's own
        // listener methods.
        val signInListener = object : SignInUtil.SignInListener {
            override fun onSignInSuccess(signInMethod: SignInUtil.SignInMethod, isExistingUser: Boolean, credential: SignInUtil.UserCredential?) {
                viewModel.loggingIn = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                    .set(
                        UsageEvent.CommonEventData.method,
                        if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
                    )
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
                LoginUsage.logExit(inFirstLaunch, viewModel.step.usageName, navFrom, signInMethod, isExistingUser, credential, 1)
                // Onboarding is told of the sign-in only for signup.
                if (!isLogin) {
                    OnboardingHelper.onUserSignedIn(isExistingUser)
                }
                // The next step waits for the credential save callback. A new user gets the
                // pending flag and the details page, and loading is hidden only on that path
                // because an existing user's screen finishes.
                loginHelper.saveCredential(credential, 129) {
                    if (isExistingUser) {
                        finishWithResult(true)
                    } else {
                        FlipboardManager.instance.prefs.edit {
                            putBoolean("pref_pending_account_details", true)
                        }
                        showDetailsStep()
                        emailNextButton.hideLoading()
                    }
                }
            }

            // A login failure gets the dialog with a help button; a signup failure gets a plain
            // message.
            override fun onSignInFailure(message: String?, credential: SignInUtil.UserCredential?) {
                emailNextButton.hideLoading()
                showErrorDialog(isLogin, message)
            }
        }
        if (isLogin) {
            // credentialId ties the attempt to a credential selected earlier, or is null when the
            // fields were typed.
            SignInUtil.loginWithPassword(usernameOrEmail, password, viewModel.credentialId, true, signInListener)
        } else {
            SignInUtil.signUpWithPassword(usernameOrEmail, password, null, viewModel.credentialId, signInListener)
        }
    }

    /**
     * Starts a login link request flow to log in with email.
     *
     * @see requestLoginLink
     */
    private fun startMagicLink() {
        // Makes magic-link the activity's email mode, so setInputMode, onBackPressed and
        // submitCurrentInput treat it as the email page.
        inputMode = LoginInputType.INPUT_EMAIL_MAGIC_LINK
        viewModel.inputMode = inputMode
        setInputMode(viewModel.inputMode)
        showEmailInput(null)
    }

    /**
     * Starts the regular email-password login flow.
     */
    private fun startLogin() {
        // Resets the email mode, undoing an earlier magic-link choice.
        inputMode = if (isLoginOnly) LoginInputType.INPUT_EMAIL_LOGIN_ONLY else LoginInputType.INPUT_EMAIL
        viewModel.inputMode = inputMode
        setInputMode(viewModel.inputMode)
        LoginUsage.logSignInStart(inFirstLaunch, navFrom, SignInUtil.SignInMethod.flipboard)
        val credentialListener = object : CredentialHelper.Listener {
            override fun onCancelled(signInMethod: SignInUtil.SignInMethod) {
                SignInUtil.logSignInFailure(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }

            // A retrieved credential signs in directly and reports to the activity's listener
            // methods.
            override fun onCredentialRetrieved(userCredential: SignInUtil.UserCredential) {
                showProgress(true)
                SignInUtil.signInWithCredential(userCredential, true, this@AccountLoginActivity)
            }

            // A selected credential, or null, only prefills the email page, which then checks the
            // email if one is present.
            override fun onCredentialSelected(credential: SignInUtil.UserCredential?) {
                showEmailInput(credential)
            }
        }
        // When credential requests are not skipped and the helper starts one (returns true), the
        // listener continues the flow; otherwise an empty email page is shown.
        if (!FlipboardManager.skipSmartLock) {
            if (loginHelper.requestCredentials(true, 128, 130, credentialListener)) {
                return
            }
        }
        showEmailInput(null)
    }

    private fun openHelp() {
        LinkOpener.openUrl(this, null, FlipboardManager.instance.resolveForUser(AppConfig.get().accountHelpURLString), navFrom)
    }

    /**
     * Targets the full-name field while it is blank, else the username field. Clearing focus first
     * means a focus change happens even when that field already has focus.
     */
    private fun focusEmptyField() {
        (if (fullNameEditText.text.isNullOrBlank()) fullNameEditText else usernameEditText).apply {
            clearFocus()
            requestFocus()
        }
    }

    /**
     * The name is trimmed but the username is not; the avatar URL comes from the chooser
     * component.
     */
    private fun submitDetails() {
        val name = fullNameEditText.text.toString().trim()
        val avatar = avatarChooserComponent.avatarUrl
        val username = usernameEditText.text.toString()

        FlipboardManager.instance.updateUserProfile(name, avatar, null, username)
            .observeOnMain()
            .bindTo(this)
            .subscribe(object : ObserverAdapter<UserInfo>() {
                // A failed update still finishes the screen as a new account, but the
                // pending-details flag stays set.
                override fun onError(e: Throwable) {
                    finishWithResult(false)
                }

                // Clears the pending flag only after a completed update, then finishes as a new
                // account.
                override fun onComplete() {
                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, LoginStep.DETAILS_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                    FlipboardManager.instance.prefs.edit {
                        putBoolean("pref_pending_account_details", false)
                    }
                    finishWithResult(false)
                }
            })
    }

    /**
     * Shows an error for a failed login or signup.
     *
     * @param showHelp if true, the message is shown in a dialog with a help button
     * @param errorMessage the message to show; a generic one is used if it is blank
     */
    private fun showErrorDialog(showHelp: Boolean, errorMessage: String?) {
        // A null, empty or whitespace-only message becomes the generic try-again text.
        val message = if (errorMessage.isNullOrBlank()) {
            getString(R.string.please_try_again_later)
        } else {
            errorMessage
        }
        if (showHelp) {
            val helpDialog = MaterialAlertDialogBuilder(this)
            val title = getString(R.string.generic_login_err_title)
            helpDialog.setDialogTitle(title)
            helpDialog.setPositiveButton(R.string.email_help_button_ok, null)
            // The negative button opens the same help URL as openHelp.
            helpDialog.setNegativeButton(R.string.email_help_button_help_center_NOTRANS) { _, _ ->
                LinkOpener.openUrl(this, null, FlipboardManager.instance.resolveForUser(AppConfig.get().accountHelpURLString), navFrom)
            }
            helpDialog.setMessage(message)
            showDialog(helpDialog)
        } else {
            DialogHelper.showMessage(this, getString(R.string.error_field_title), message, false)
        }
    }

    /**
     * The extra is read by startForResult's callback, and AccountEventBus receives an
     * existing-account or new-account event.
     */
    private fun finishWithResult(loggedIntoExistingAccount: Boolean) {
        hideKeyboard(this)
        setResult(Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        val loginEvent: LoginEvent = if (loggedIntoExistingAccount) ExistingAccountLoginEvent() else NewAccountLoginEvent()
        AccountEventBus.get().post(loginEvent)
        // This only starts the slide-down animation, so the account setup and launch below still
        // run.
        finish()
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            SignInUtil.setupAccountAfterLogin(loggedIntoExistingAccount, navFrom)
        }
        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            // NEW_TASK together with CLEAR_TASK clears the current task, so the launch activity
            // starts in a fresh task.
            val launchIntent = LaunchActivity.newIntent(this, "firstlaunch").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(launchIntent)
        }
    }

    /**
     * Reads each field's own validation result; called from the full-name watcher and the username
     * state callback.
     */
    private fun updateDetailsNextButton() {
        val enable = fullNameEditText.isInputValid() && usernameEditText.isInputValid()
        detailsNextButton.isEnabled = enable
        detailsNextButton.setTextColor(if (enable) enabledTextColor else disabledTextColor)
    }

    /**
     * On the email page, the first press leaves a password mode for the email mode with the text
     * selected, and a later press returns to the buttons page. Other pages use the default back
     * handling.
     */
    override fun onBackPressed() {
        if (viewModel.step == LoginStep.EMAIL_INPUT) {
            if (viewModel.inputMode != inputMode) {
                setInputMode(inputMode)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                showStep(LoginStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Creates an [Intent] to launch this activity
         *
         * @param context calling context
         * @param isLoginOnly if true, user can only try to log in to an existing account
         * @param inFirstLaunch set if logging in while onboarding
         * @param navFromValue string describing where this activity will be started from for analytics
         */
        fun createIntent(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFromValue: String?,
            invalidateTeaser: Boolean = false,
            setupAccountAfterResult: Boolean = false
        ): Intent {
            // invalidateTeaser is stored under the briefing-init extra that onCreate passes to
            // LoginHelper.
            return Intent(context, AccountLoginActivity::class.java).apply {
                putExtra("extra_is_login_only", isLoginOnly)
                putExtra("in_first_launch", inFirstLaunch)
                putExtra("extra_initialized_from_briefing", invalidateTeaser)
                putExtra("extra_nav_from", navFromValue)
                putExtra("extra_setup_account_after_login", setupAccountAfterResult)
            }
        }

        @JvmStatic
        fun openFromBriefing(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String,
            action: ListItem
        ) {
            // Asks for account setup and a main-activity launch after login, and passes the
            // action's type and title that onCreate uses for the headers. The zero transition
            // leaves the screen's own slide-up as the only animation.
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            intent.putExtra("extra_setup_account_after_login", true)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("briefing_action_type", action.type)
            intent.putExtra("briefing_topic_name", action.title)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        @JvmStatic
        fun openFromLoginLink(context: Context, email: String?, token: String?) {
            // Sets no login-only extra, so the screen opens in full mode; a missing or empty email
            // or token leads to the error toast in onCreate.
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("extra_nav_from", "login_link")
            intent.putExtra("login_link_email", email)
            intent.putExtra("login_link_token", token)
            context.startActivity(intent)
        }

        /**
         * Returns the companion itself.
         */
        val launcher: Companion get() = this

        /**
         * The onboarding form of [startForResult]: [startWithLogin] opens login-only, [allowSkip] shows the
         * skip button. The screen has no welcome page, so [showWelcome] changes nothing.
         */
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            startWithLogin: Boolean = false,
            fromOnboarding: Boolean = false,
            allowSkip: Boolean = false,
            showWelcome: Boolean = true,
            requestCode: Int,
            onResult: (LoginResult) -> Unit
        ) = startForResult(activity, navFrom, null, startWithLogin, fromOnboarding, showSkipButton = allowSkip, requestCode = requestCode, onResult = onResult)

        /**
         * Start the login/signup flow
         *
         * @param activity the calling activity
         * @param navFrom String describing where this activity will be started from for analytics
         * @param briefingAction allows this activity to be started from briefing action list
         * @param isLoginOnly if true, user can only try to log in to an existing account
         * @param inFirstLaunch set if logging in while onboarding
         * @param showSkipButton whether the skip button will be shown
         * @param requestCode request code for start activity for result
         * @param onResult the code to invoke when this login attempt completes
         */
        @JvmStatic
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            briefingAction: ListItem? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            invalidateTeaser: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterResult: Boolean = true,
            requestCode: Int = 2421,
            onResult: (LoginResult) -> Unit
        ) {
            // setupAccountAfterResult defaults to true here, while createIntent defaults it to
            // false.
            val intent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, invalidateTeaser, setupAccountAfterResult)
            if (briefingAction != null) {
                intent.putExtra("briefing_action_type", briefingAction.type)
                intent.putExtra("briefing_topic_name", briefingAction.title)
            }
            intent.putExtra("extra_show_skip_button", showSkipButton)
            // Example: skipping gives RESULT_OK with no data, so success is true, the third value
            // is true only if the user is no longer anonymous, and the existing-account flag is
            // false.
            activity.startActivityForResult(intent, requestCode) { _, resultCode, data ->
                onResult(
                    LoginResult(
                        resultCode,
                        resultCode == Activity.RESULT_OK,
                        resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.isAnonymous(),
                        data != null && data.getBooleanExtra("logged_into_existing_account", false)
                    )
                )
            }
            // Leaves the screen's own slide-up as the only opening animation.
            activity.overridePendingTransition(0, 0)
        }
    }
}
