package app.cards

/** Implemented by items that can be shown as part of a group. */
interface GroupedItem {
    /**
     * Whether this item is shown as part of a group.
     */
    fun isInGroup(): Boolean
}
