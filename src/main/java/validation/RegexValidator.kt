package validation

import java.util.regex.Pattern

/** Passes text that matches [regex] as a whole, and empty text when the field allows it. */
open class RegexValidator(errorMessage: String, regex: String) : Validator(errorMessage) {
    private val pattern: Pattern = Pattern.compile(regex)

    override fun validate(text: CharSequence, allowEmpty: Boolean): Boolean {
        if (text.isEmpty()) return allowEmpty
        return pattern.matcher(text).matches()
    }
}
