package flipboard.app.flipping

import android.graphics.Canvas

/** A page that can be flipped: it can draw itself for the flip animation. */
interface FlippableView {
    /** Draws the page onto [canvas] as page [pageIndex] of the flip. */
    fun drawForFlip(canvas: Canvas, pageIndex: Int)

    /** The index of the page that follows this one. */
    fun setNextViewIndex(i: Int)
}
