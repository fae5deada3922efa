/*
 * Turns the button into a loading state by putting a spinner in as its start compound drawable and
 * saving the label, and hideLoading puts both back. The fields loading, textBeforeLoading and
 * progress are shared by showLoading, hideLoading and the attach callbacks, so the spinner only
 * animates while the button is loading and attached.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import flipboard.service.FlipboardManager

/**
 * The app's call-to-action button. While an action runs it can show a spinner beside an
 * optional progress text; it is not clickable then, and [hideLoading] brings back its text.
 */
open class IconButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private var progress: CircularProgressDrawable? = null
    /**
     * Holds the label from before the first showLoading call. Later showLoading calls keep this
     * first value, so hideLoading restores the original label rather than a progress text.
     */
    private var textBeforeLoading: CharSequence? = null
    private var loading = false

    init {
        if (!isInEditMode) {
            typeface = FlipboardManager.instance.medium
        }
    }

    fun setBackgroundTintColor(color: Int) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    }

    /** Shows the spinner, and [text] in place of the label when given. */
    fun showLoading(text: CharSequence?) {
        if (!loading) {
            textBeforeLoading = this.text
            loading = true
        }
        if (text != null) {
            this.text = text
        }
        val drawable = progress ?: CircularProgressDrawable(context).also {
            it.setStyle(CircularProgressDrawable.DEFAULT)
            progress = it
        }
        drawable.setColorSchemeColors(currentTextColor)
        // The spinner's size follows the text size. With 14px text, 14 * 1.2 = 16.8 truncates to
        // 16, and the gap to the text becomes 8.
        val size = (textSize * 1.2f).toInt()
        drawable.setBounds(0, 0, size, size)
        setCompoundDrawablesRelative(drawable, null, null, null)
        compoundDrawablePadding = size / 2
        drawable.start()
        isClickable = false
    }

    fun hideLoading() {
        // With no loading state active it returns at once, so a second call does not overwrite the
        // text with the already cleared null.
        if (!loading) return
        loading = false
        progress?.stop()
        setCompoundDrawablesRelative(null, null, null, null)
        text = textBeforeLoading
        textBeforeLoading = null
        isClickable = true
    }

    val isLoading: Boolean
        get() = loading

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loading) {
            progress?.start()
        }
    }

    override fun onDetachedFromWindow() {
        progress?.stop()
        super.onDetachedFromWindow()
    }
}
