package validation

/**
 * One rule an input field checks its text against; [errorMessage] is shown on the field when the
 * rule fails.
 */
abstract class Validator(val errorMessage: String) {
    /** Whether [text] passes; [allowEmpty] tells whether the field accepts no input at all. */
    abstract fun validate(text: CharSequence, allowEmpty: Boolean): Boolean
}
