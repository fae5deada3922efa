@file:JvmName("TextUtil")

package util

import android.view.View
import utils.StringUtils
import utils.ViewUtils
import java.text.Normalizer

fun format(format: String, vararg args: Any?): String = StringUtils.format(format, *args)

/** Shows [text], or hides the view (GONE) when the text is null or blank. */
fun View.setTextOrHide(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

/** Shows [text] in [view], or hides the view (GONE) when the text is null or blank. */
fun updateText(view: View, text: CharSequence?) = ViewUtils.setTextOrGone(view, text)

/** The text in Unicode composed form (NFC), trimmed. */
fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFC).trim()

/** The text in composed form with whitespace runs collapsed; null when nothing is left. */
fun String.normalizeText(): String? = ViewUtils.cleanText(Normalizer.normalize(this, Normalizer.Form.NFC))
