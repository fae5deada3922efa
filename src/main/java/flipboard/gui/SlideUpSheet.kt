/*
 * Builds and shows a bottom sheet dialog from the texts and button actions gathered by the
 * setters. The setters only record values and return the sheet for chaining. show then builds the
 * views, wires each button to run its action and then dismiss, and keeps the dialog so that
 * dismiss and view can reach it.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A message that slides up from the bottom of the screen: a title, a description and up to two
 * buttons side by side. Any button closes the sheet after running its action.
 */
class SlideUpSheet private constructor(
    private val context: Context,
    private val title: CharSequence?,
    private val description: CharSequence?
) {
    /**
     * Each holds a button label and its optional action. It is null until the matching setter is
     * called, and a second call replaces the first.
     */
    private var positive: Pair<CharSequence, (() -> Unit)?>? = null
    private var negative: Pair<CharSequence, (() -> Unit)?>? = null
    private var onDismiss: (() -> Unit)? = null
    /**
     * Null until show runs. Each show builds a new dialog, and this holds the latest one.
     */
    private var dialog: BottomSheetDialog? = null

    fun setPositiveButton(text: CharSequence, action: (() -> Unit)? = null): SlideUpSheet = apply { positive = text to action }

    fun setNegativeButton(text: CharSequence, action: (() -> Unit)? = null): SlideUpSheet = apply { negative = text to action }

    fun setOnDismissListener(listener: () -> Unit): SlideUpSheet = apply { onDismiss = listener }

    fun show() {
        val sheet = BottomSheetDialog(context)
        val density = context.resources.displayMetrics.density
        // This is 24 dp in pixels: at density 3, 72 px. The description and the button row take a
        // third and a half of it as their top padding.
        val padding = (24 * density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        if (!title.isNullOrEmpty()) {
            content.addView(TextView(context).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
        }
        if (!description.isNullOrEmpty()) {
            content.addView(TextView(context).apply {
                text = description
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setPadding(0, padding / 3, 0, 0)
            })
        }
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, padding / 2, 0, 0)
        }
        // Negative comes first, then positive, and the END gravity right-aligns the row, so the
        // positive button sits at the edge. An unset button is skipped.
        listOfNotNull(negative, positive).forEach { (text, action) ->
            buttons.addView(Button(context, null, android.R.attr.borderlessButtonStyle).apply {
                this.text = text
                setOnClickListener {
                    // The action runs before the dismiss, so the dismiss listener fires after the
                    // action.
                    action?.invoke()
                    sheet.dismiss()
                }
            })
        }
        if (buttons.childCount > 0) content.addView(buttons)
        sheet.setContentView(content)
        // This listener fires on every close: a button tap, back, a touch outside, or dismiss().
        sheet.setOnDismissListener { onDismiss?.invoke() }
        dialog = sheet
        sheet.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    /**
     * Null before show, since there is no window yet.
     */
    val view: View?
        get() = dialog?.window?.decorView

    companion object {
        @JvmStatic
        fun create(context: Context, title: CharSequence?, description: CharSequence?): SlideUpSheet =
            SlideUpSheet(context, title, description)
    }
}
