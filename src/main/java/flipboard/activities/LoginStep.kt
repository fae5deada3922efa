package flipboard.activities

/**
 * The steps of the login screen, in the order of the children of its view flipper ([index]).
 * [usageName] is the type reported with the step's usage events.
 */
enum class LoginStep(val index: Int, val usageName: String) {
    BUTTONS(0, "login_buttons"),
    EMAIL_INPUT(1, "email_input"),
    DETAILS_INPUT(2, "details_input"),
    LOGIN_LINK_CHECK_EMAIL(3, "login_link_check_email"),
}
