package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.flip.FlipView

/**
 * Pull-to-refresh around a feed. Around a vertical [FlipView] the pull only starts on its first
 * page, since the flip view itself handles drags on the other pages.
 */
open class PullToRefreshView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    override fun canChildScrollUp(): Boolean {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is FlipView && child.orientation == FlipView.Orientation.VERTICAL) {
                return child.currentPageIndex > 0 || child.state != FlipView.State.IDLE
            }
        }
        return super.canChildScrollUp()
    }
}
