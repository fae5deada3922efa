package login

/**
 * The outcome of the login screen: its result code, whether it ended with RESULT_OK, whether the
 * user is signed in afterwards, and whether an existing account was logged into (rather than a
 * new one created).
 */
class LoginResult(
    @JvmField val resultCode: Int,
    @JvmField val isSuccessful: Boolean,
    @JvmField val isSignedIn: Boolean,
    @JvmField val loggedIntoExistingAccount: Boolean
) {
    fun isSuccessful(): Boolean = isSuccessful

    val isSuccess: Boolean
        get() = isSuccessful

    /** The screen was left with a result (signed in, or skipped), not backed out of. */
    fun isFinished(): Boolean = isSuccessful

    fun isExistingUser(): Boolean = loggedIntoExistingAccount

    override fun toString(): String =
        "LoginResult(resultCode=$resultCode, successful=$isSuccessful, signedIn=$isSignedIn, existingAccount=$loggedIntoExistingAccount)"
}
