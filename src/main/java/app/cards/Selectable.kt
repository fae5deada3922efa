/*
 * Contract for objects whose selection flag can be set and read.
 */
package app.cards

interface Selectable {
    fun setSelected(selected: Boolean)
    fun isSelected(): Boolean
}
