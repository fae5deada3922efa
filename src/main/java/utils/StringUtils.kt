package utils

import java.util.Locale

object StringUtils {

    /** [String.format] in the default locale; null arguments print as "null". */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)

    /** A menu title in sentence case: first letter upper case, the rest as given. */
    @JvmStatic
    fun formatMenuTitle(title: String?): String? =
        title?.trim()?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

    /** Joins the non-blank parts with a space. */
    @JvmStatic
    fun join(vararg parts: CharSequence?): String = parts.filterNot { it.isNullOrBlank() }.joinToString(" ")

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()
}
