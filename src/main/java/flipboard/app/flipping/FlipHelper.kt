package flipboard.app.flipping

/**
 * A view that keeps a drawn copy of its page for flipping; [refresh] asks it to draw the page
 * again (after an image in it finished loading).
 */
interface FlipHelper {
    fun refresh()
}
