package ui

/** A list item that is told when it comes into view or leaves it. */
interface Selectable {
    /** Returns whether the item now counts as shown. */
    fun onShown(shown: Boolean): Boolean
}
