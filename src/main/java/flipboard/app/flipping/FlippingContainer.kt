package flipboard.app.flipping

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout

/**
 * Holds one flip page. While the page moves, [flipState] says how far (from -1 to 1, 0 at rest)
 * and the page may draw a flip overlay; [refresh] redraws it when its content changed.
 */
class FlippingContainer(context: Context, val page: View) : FrameLayout(context), FlipHelper {

    /** How far the page is flipped: 0 at rest, toward -1 or 1 while it moves out. */
    class FlipState(val offset: Float) {
        val isFlipping: Boolean
            get() = offset != 0f
    }

    var flipState: FlipState = FlipState(0f)
        private set

    var pageIndex: Int = 0

    init {
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setFlipOffset(offset: Float) {
        flipState = FlipState(offset.coerceIn(-1f, 1f))
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val flippable = page as? FlippableView
        if (flippable != null && flipState.isFlipping) {
            flippable.drawForFlip(canvas, pageIndex)
        } else {
            super.dispatchDraw(canvas)
        }
    }

    override fun refresh() {
        invalidate()
        page.invalidate()
    }
}
