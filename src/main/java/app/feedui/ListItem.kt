/*
 * Sealed base for list entries that carry an integer type code and an optional title.
 */
package app.feedui

sealed class ListItem(val type: Int, val title: String?)
