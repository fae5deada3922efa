package flipboard.activities

import validation.Validator

/**
 * a simple validator to make sure we don't accept a blank string for input
 */
internal class NonEmptyValidator(errorMessage: String) : Validator(errorMessage) {
    /**
     * Ignores allowEmpty: blank or whitespace-only text always fails.
     */
    override fun validate(text: CharSequence, allowEmpty: Boolean): Boolean {
        return !text.isBlank()
    }
}
