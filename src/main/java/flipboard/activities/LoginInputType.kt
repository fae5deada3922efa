/*
 * Holds the texts and rule set for each screen of the login and signup flow. Each constant
 * supplies string resource ids for the header, subheader and action button, plus a flag for the
 * password character limit.
 */
package flipboard.activities

import resources.StringRes

enum class LoginInputType(
    val headerTextResId: Int,
    val subheaderTextResId: Int,
    val buttonTextResId: Int,
    val enforcePasswordCharacterLimit: Boolean
) {
    INPUT_EMAIL(
        headerTextResId = StringRes.input_email_header,
        subheaderTextResId = StringRes.input_email_subheader,
        buttonTextResId = StringRes.input_email_button,
        enforcePasswordCharacterLimit = false
    ),
    INPUT_EMAIL_MAGIC_LINK(
        headerTextResId = StringRes.magic_link_header,
        subheaderTextResId = StringRes.magic_link_subheader,
        buttonTextResId = StringRes.magic_link_button,
        enforcePasswordCharacterLimit = false

    ),
    /**
     * Shares its header and subheader with INPUT_PASSWORD_LOGIN and its button text with
     * INPUT_EMAIL.
     */
    INPUT_EMAIL_LOGIN_ONLY(
        headerTextResId = StringRes.login,
        subheaderTextResId = StringRes.login_subheader,
        buttonTextResId = StringRes.input_email_button,
        enforcePasswordCharacterLimit = false
    ),
    INPUT_PASSWORD_LOGIN(
        headerTextResId = StringRes.login,
        subheaderTextResId = StringRes.login_subheader,
        buttonTextResId = StringRes.login,
        enforcePasswordCharacterLimit = false
    ),
    /**
     * Only the signup password screen enforces the password character limit; every other constant
     * passes false.
     */
    INPUT_PASSWORD_SIGNUP(
        headerTextResId = StringRes.signup,
        subheaderTextResId = StringRes.signup_subheader,
        buttonTextResId = StringRes.signup,
        enforcePasswordCharacterLimit = true
    )
}
