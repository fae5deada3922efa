@file:JvmName("TextExtensions")

package extensions

import utils.ViewUtils

/** The text with whitespace runs collapsed and trimmed; null when nothing is left. */
fun String.cleanText(): String? = ViewUtils.cleanText(this)

/** The trimmed text, or null when it is blank. */
fun String.trimToNull(): String? = trim().takeIf { it.isNotEmpty() }

fun CharSequence.nullIfBlank(): CharSequence? = takeIf { it.isNotBlank() }
