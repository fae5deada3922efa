package app.cards

/**
 * A minimal list item acting as a dividing line between items.
 */
class DividerPackageItem(private var selected: Boolean = false) :
        Selectable,
        BasePackageItem(SectionFeedAdapter.Companion.ViewType.DIVIDER, false, false, false) {
    /**
     * Only reflects the constructor value; nothing in this class changes it.
     */
    override fun setSelected(selected: Boolean) { this.selected = selected }

    override fun isSelected(): Boolean {
        return selected
    }
}
