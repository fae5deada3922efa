package app.cards

/**
 * A minimal list item acting as a dividing line between items.
 */
class DividerPackageItem(private var selected: Boolean = false) :
        Selectable,
        BasePackageItem(SectionFeedAdapter.Companion.ViewType.DIVIDER, verticalList = false, grouped = false, wantsAction = false) {
    /**
     * Only reflects the constructor value; nothing in this class changes it.
     */
    override fun isSelected(): Boolean {
        return selected
    }
}
