@file:JvmName("TextUtil")

package util

import utils.ViewUtils
import java.text.Normalizer

/** The text in Unicode composed form (NFC), trimmed. */
fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFC).trim()

/** The text in composed form with whitespace runs collapsed; null when nothing is left. */
fun String.normalizeText(): String? = ViewUtils.cleanText(Normalizer.normalize(this, Normalizer.Form.NFC))
