package cards

/**
 * A card in a feed or carousel that wants to know when it is shown. Cards override the callbacks
 * they need; [viewutil.SectionViewUtils] calls them all when the page holding the card becomes
 * visible or hidden, so each has a default that does nothing.
 *
 * The Boolean callbacks return whether the card now counts as active or visible.
 */
interface CardView {
    /** The card became the active one, or stopped being it. */
    fun setActive(active: Boolean): Boolean = active

    fun onVisibilityToggled(visible: Boolean): Boolean = visible

    fun onVisibilityChanged(visible: Boolean): Boolean = visible

    fun onPageVisibilityChanged(visible: Boolean): Boolean = visible

    /** Called on every visibility change; an impression is due when [visible] is true. */
    fun trackImpression(visible: Boolean): Boolean = visible

    /** The card was shown: count an impression. */
    fun trackImpression() {}

    fun onBecomeVisible() {}

    /** The card is being reused for another item: drop what belongs to the old one. */
    fun recycle() {}
}
