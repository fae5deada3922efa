package flipboard.gui

/** A view that shows a line of text; FLTextView and FLStaticTextView both are one. */
interface FLTextIntf {
    fun setText(text: CharSequence?)

    fun setTextColor(color: Int)

    fun setVisibility(visibility: Int)
}
