package flipboard.util

import ads.nativead.CustomTypefaceSpan
import ads.nativead.linkifySections
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/** Styled text for item cards and lists. */
object FLTextUtil {

    /** A link in a text, drawn in [color] without underline; a tap opens it like any app link. */
    class FLURLSpan(url: String, private val color: Int) : URLSpan(url) {

        override fun onClick(widget: View) {
            LinkOpener.open(widget.context, url, "layout")
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    /** Sets [typeface] on the first occurrence of [text] in [builder]; returns [builder]. */
    @JvmStatic
    fun applyTypefaceSpan(builder: SpannableStringBuilder, text: String?, typeface: Typeface): SpannableStringBuilder {
        if (text.isNullOrEmpty()) return builder
        val start = builder.indexOf(text)
        if (start >= 0) {
            builder.setSpan(CustomTypefaceSpan(typeface), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** Appends [text] drawn in [color]; returns [builder]. */
    @JvmStatic
    fun appendColorSpan(builder: SpannableStringBuilder, text: String, color: Int): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Shrinks the text size of [textView] until [text] fits on one line [width] pixels wide,
     * starting from the size that fills [maxHeight] pixels and going down 1 dp at a time (to 8 dp at
     * least); [density] converts between dp and pixels.
     */
    @JvmStatic
    fun scaleTextToFit(textView: TextView, text: String, width: Int, maxHeight: Int, density: Float) {
        val paint = TextPaint(textView.paint)
        val minSize = 8f * density
        var size = maxOf(minSize, minOf(textView.textSize, maxHeight.toFloat()))
        paint.textSize = size
        while (size > minSize && (paint.measureText(text) > width || paint.fontSpacing > maxHeight)) {
            size -= density
            paint.textSize = size
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /**
     * Makes the section mentions in [text] (text links and authors) tappable, opening the section
     * from [parentSection], and the web URLs in it as [FLURLSpan]s; links get [color] and
     * [typeface].
     */
    @JvmStatic
    fun buildLinkedText(text: String?, sectionLinks: List<FeedSectionLink>?, parentSection: Section?, ad: Ad?, navFrom: String, color: Int, typeface: Typeface?): CharSequence {
        if (text.isNullOrEmpty()) return ""
        val buffer = SpannableString(text.linkifySections(null, color, typeface))
        sectionLinks?.filter { it.type == "textLink" || it.type == "author" }?.forEach { link ->
            val title = link.referringText?.takeIf { it.isNotBlank() } ?: link.title.takeIf { it.isNotBlank() } ?: return@forEach
            val start = link.referringTextLoc?.firstOrNull() ?: buffer.indexOf(title)
            val end = start + title.length
            if (start < 0 || end > buffer.length) return@forEach
            buffer.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    SectionLauncher.fromLink(link, ad, parentSection).startSection(widget.context, navFrom)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (typeface != null) {
                buffer.setSpan(CustomTypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return buffer
    }
}
