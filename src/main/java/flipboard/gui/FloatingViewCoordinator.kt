package flipboard.gui

/**
 * The feed's keeper of collapsible cards ([FloaterHost]) that float while scrolled past. No card
 * registers as a floater, so there is none to drop.
 */
class FloatingViewCoordinator {

    fun removeFloatingView(position: Int) {}

    /** Drops every floater, for a feed that is reloaded from the start. */
    fun reset() {}
}
