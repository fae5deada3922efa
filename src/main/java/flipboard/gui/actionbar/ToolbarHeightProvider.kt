/*
 * A private no-argument function that returns a dimension from the toolbar's resources, converted
 * to whole pixels.
 */
package flipboard.gui.actionbar

import ai.DimenRes

private class ToolbarHeightProvider(private val toolbar: FLToolbar) : Function0<Int> {
    override fun invoke(): Int {
        return toolbar.resources.getDimensionPixelSize(DimenRes.y)
    }
}
