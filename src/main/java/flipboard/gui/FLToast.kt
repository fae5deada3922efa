package flipboard.gui

import android.content.Context
import android.widget.Toast

/**
 * Short messages shown over the app as platform toasts: a plain message stays for the short
 * duration, an error for the long one. Also usable as an object: set the text, then show it.
 */
open class FLToast(private val context: Context) {
    private var text: CharSequence? = null
    private var duration = Toast.LENGTH_SHORT

    fun setText(text: CharSequence?): FLToast {
        this.text = text
        return this
    }

    fun setText(resId: Int): FLToast = setText(context.getText(resId))

    fun setDuration(duration: Int): FLToast {
        this.duration = duration
        return this
    }

    fun show() {
        val message = text
        if (!message.isNullOrEmpty()) {
            Toast.makeText(context.applicationContext ?: context, message, duration).show()
        }
    }

    fun show(message: CharSequence?) {
        setText(message).show()
    }

    companion object {
        @JvmStatic
        fun showMessage(context: Context, message: CharSequence?) {
            FLToast(context).show(message)
        }

        @JvmStatic
        fun showError(context: Context, message: CharSequence?) {
            FLToast(context).setDuration(Toast.LENGTH_LONG).show(message)
        }
    }
}

typealias ToastUtil = FLToast

typealias ToastUtils = FLToast
