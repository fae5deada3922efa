package flipboard.gui

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import flipboard.service.FlipboardManager
import validation.Validator

/**
 * An EditText in the app's typeface that checks its text against a list of [Validator]s as the
 * user types: the first failing rule's message is shown as the field's error, and
 * [isInputValid] tells whether every rule passes.
 */
open class FLEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val validators = mutableListOf<Validator>()
    protected var allowEmptyInput = false
        private set

    init {
        if (!isInEditMode) {
            typeface = FlipboardManager.instance.normal
        }
        addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                onInputChanged(s ?: "")
            }
        })
    }

    fun addValidator(validator: Validator): FLEditText {
        validators.add(validator)
        return this
    }

    open fun setAllowEmptyInput(allowEmpty: Boolean) {
        allowEmptyInput = allowEmpty
    }

    /** The first rule the current text breaks, or null when it passes them all. */
    protected fun firstFailure(text: CharSequence): Validator? {
        if (text.isEmpty() && allowEmptyInput) return null
        return validators.firstOrNull { !it.validate(text, allowEmptyInput) }
    }

    open fun isInputValid(): Boolean {
        val current = text ?: ""
        if (current.isEmpty()) return allowEmptyInput
        return firstFailure(current) == null
    }

    /** Shows the failing rule's message; an empty field shows no error until the user types. */
    protected open fun onInputChanged(text: CharSequence) {
        if (validators.isEmpty()) return
        error = if (text.isEmpty()) null else firstFailure(text)?.errorMessage
    }
}
