package flipboard.gui

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * A prompt built up step by step: a title, a message and up to three buttons, each with an
 * optional action. When [dismissOnAction] is false a button runs its action and leaves the
 * prompt open (the caller can show progress in it and dismiss it later).
 */
class Franchisable private constructor(
    private val context: Context,
    private val title: CharSequence?,
    private var message: CharSequence?,
    private val cancelable: Boolean,
    private val dismissOnAction: Boolean
) {
    private class Button(val text: CharSequence, val action: (() -> Unit)?)

    private var positive: Button? = null
    private var negative: Button? = null
    private var neutral: Button? = null
    private var dialog: AlertDialog? = null

    fun setPositiveButton(textRes: Int, action: (() -> Unit)? = null): Franchisable = apply {
        positive = Button(context.getText(textRes), action)
    }

    fun setPositive(textRes: Int, action: (() -> Unit)? = null): Franchisable = setPositiveButton(textRes, action)

    /** The prompt's main action: the positive button. */
    fun addAction(textRes: Int, action: (() -> Unit)? = null): Franchisable = setPositiveButton(textRes, action)

    fun setNegativeButton(textRes: Int, action: (() -> Unit)? = null): Franchisable = apply {
        negative = Button(context.getText(textRes), action)
    }

    /** A button that only closes the prompt. */
    fun addCancel(textRes: Int): Franchisable = setNegativeButton(textRes)

    /** Names the button that turns the prompt down (it only closes it). */
    fun withTitle(textRes: Int): Franchisable = setNegativeButton(textRes)

    fun setNeutralButton(textRes: Int, action: (() -> Unit)? = null): Franchisable = apply {
        neutral = Button(context.getText(textRes), action)
    }

    fun setMessage(message: CharSequence?) {
        this.message = message
        dialog?.setMessage(message)
    }

    fun show(): Franchisable = apply {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
        positive?.let { builder.setPositiveButton(it.text, null) }
        negative?.let { builder.setNegativeButton(it.text, null) }
        neutral?.let { builder.setNeutralButton(it.text, null) }
        val shown = builder.show()
        dialog = shown
        bind(shown, DialogInterface.BUTTON_POSITIVE, positive)
        bind(shown, DialogInterface.BUTTON_NEGATIVE, negative)
        bind(shown, DialogInterface.BUTTON_NEUTRAL, neutral)
    }

    private fun bind(dialog: AlertDialog, which: Int, button: Button?) {
        if (button == null) return
        dialog.getButton(which)?.setOnClickListener {
            button.action?.invoke()
            // A button without an action only closes the prompt.
            if (dismissOnAction || button.action == null) {
                dialog.dismiss()
            }
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    val isShowing: Boolean
        get() = dialog?.isShowing == true

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            title: CharSequence?,
            message: CharSequence?,
            cancelable: Boolean = true,
            dismissOnAction: Boolean = true
        ): Franchisable = Franchisable(context, title, message, cancelable, dismissOnAction)

        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            titleRes: Int,
            messageRes: Int,
            cancelable: Boolean = true,
            dismissOnAction: Boolean = true
        ): Franchisable = Franchisable(context, context.getText(titleRes), context.getText(messageRes), cancelable, dismissOnAction)
    }
}
