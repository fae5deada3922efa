package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import java.util.regex.Pattern

/**
 * A username field: the text must match [usernamePattern] and the server must report the name as
 * free (the user's own current name is fine). [setOnStateChanged] hears every change of that
 * verdict; [isInputValid] reads it.
 */
open class UsernameEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : FLEditText(context, attrs, defStyleAttr) {

    private var validation: UsernameValidation? = null

    private fun validation(): UsernameValidation =
        validation ?: UsernameValidation(this) { error = it }.also { validation = it }

    fun setOnStateChanged(listener: () -> Unit) {
        validation().onStateChanged = listener
    }

    override fun onInputChanged(text: CharSequence) {
        super.onInputChanged(text)
        if (!isInEditMode) {
            validation().onTextChanged(text)
        }
    }

    override fun isInputValid(): Boolean {
        val v = validation ?: return text?.isEmpty() != false && allowEmptyInput
        return v.isValid && super.isInputValid()
    }

    override fun setAllowEmptyInput(allowEmpty: Boolean) {
        super.setAllowEmptyInput(allowEmpty)
        validation().allowEmpty = allowEmpty
    }

    override fun onDetachedFromWindow() {
        validation?.dispose()
        super.onDetachedFromWindow()
    }

    companion object {
        /** Letters, digits and underscores, 1 to 30 of them. */
        @JvmField
        val usernamePattern: Pattern = Pattern.compile("[A-Za-z0-9_]{1,30}")
    }
}
