/*
 * True for null or zero-length text; text of only whitespace counts as non-empty.
 */
package mj

object StringChecks {

    @JvmStatic
    fun isNullOrEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()
}
