package flipboard.gui

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A text input layout around a username field: it checks the name as it is typed (pattern, then
 * availability with the server), shows why a name is refused, and tells [setOnStateChanged]
 * listeners when the verdict changes.
 */
open class UsernameTextInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

    private var validation: UsernameValidation? = null
    private var stateListener: (() -> Unit)? = null

    /** Whether the current name may be used. */
    val hasValidInput: Boolean
        get() = validation?.isValid ?: false

    fun setOnStateChanged(listener: () -> Unit) {
        stateListener = listener
        validation?.onStateChanged = listener
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        val field = editText
        if (validation == null && field != null && !isInEditMode) {
            attach(field)
        }
    }

    private fun attach(field: EditText) {
        val v = UsernameValidation(field) { error = it }
        v.onStateChanged = stateListener
        validation = v
        field.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                v.onTextChanged(s ?: "")
            }
        })
    }

    override fun onDetachedFromWindow() {
        validation?.dispose()
        super.onDetachedFromWindow()
    }
}
