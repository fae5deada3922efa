package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import flipboard.service.FlipboardManager
import java.util.Locale
import kotlin.math.ceil

/**
 * A block of text in the app's typeface that can flow around a rectangle cut out of one of its
 * top corners (an image placed beside the text): the lines beside the cutout are shortened to the
 * width left next to it. A cutout applies to the measure pass that follows [setCutout]; a later
 * measure without one lays the text out plainly again.
 */
open class FLStaticTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr), FLTextIntf {

    /** The corner a cutout is taken from. */
    enum class Alignment { TOP_LEFT, TOP_RIGHT }

    private class Cutout(val alignment: Alignment, val textWidth: Int, val height: Int)

    private var pendingCutout: Cutout? = null
    private var cutoutLayout: StaticLayout? = null

    init {
        if (!isInEditMode) {
            typeface = if (typeface?.isBold == true) FlipboardManager.instance.bold else FlipboardManager.instance.normal
        }
    }

    fun setTextColorResource(colorRes: Int) {
        setTextColor(ContextCompat.getColor(context, colorRes))
    }

    /**
     * Shows [text] written in [language] (an ISO language code): the text locale follows the
     * language so line breaking and hyphenation suit it; a blank language keeps the default locale.
     */
    fun setTextForLanguage(text: CharSequence?, language: String?) {
        textLocale = if (language.isNullOrBlank()) Locale.getDefault() else Locale.forLanguageTag(language)
        this.text = text
    }

    fun setTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())

    fun setLineSpacingMultiplier(multiplier: Float) = setLineSpacing(lineSpacingExtra, multiplier)

    fun setTextWithLanguage(text: CharSequence?, language: String?) = setTextForLanguage(text, language)

    /**
     * Leaves a [height] pixels tall rectangle free in the [alignment] corner; lines beside it are
     * at most [textWidth] pixels wide.
     */
    fun setCutout(alignment: Alignment, textWidth: Int, height: Int) {
        pendingCutout = Cutout(alignment, textWidth.coerceAtLeast(0), height.coerceAtLeast(0))
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val cutout = pendingCutout
        pendingCutout = null
        cutoutLayout = null
        if (cutout == null || text.isNullOrEmpty()) return
        val contentWidth = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        if (contentWidth <= 0) return
        val layout = buildCutoutLayout(cutout, contentWidth)
        cutoutLayout = layout
        val wanted = layout.height + compoundPaddingTop + compoundPaddingBottom
        setMeasuredDimension(measuredWidth, resolveSize(wanted, heightMeasureSpec))
    }

    private fun buildCutoutLayout(cutout: Cutout, width: Int): StaticLayout {
        val lineHeight = lineHeight.coerceAtLeast(1)
        val cutLines = ceil(cutout.height.toDouble() / lineHeight).toInt()
        val indent = (width - cutout.textWidth).coerceIn(0, width)
        val indents = IntArray(cutLines + 1) { if (it < cutLines) indent else 0 }
        val zeros = IntArray(indents.size)
        val left = if (cutout.alignment == Alignment.TOP_LEFT) indents else zeros
        val right = if (cutout.alignment == Alignment.TOP_RIGHT) indents else zeros
        val source = text
        val builder = StaticLayout.Builder.obtain(source, 0, source.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setIndents(left, right)
        if (maxLines in 1 until Int.MAX_VALUE) {
            builder.setMaxLines(maxLines).setEllipsize(ellipsize ?: TextUtils.TruncateAt.END)
        }
        return builder.build()
    }

    override fun onDraw(canvas: Canvas) {
        val layout = cutoutLayout
        if (layout == null) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        canvas.translate(compoundPaddingLeft.toFloat(), compoundPaddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}
