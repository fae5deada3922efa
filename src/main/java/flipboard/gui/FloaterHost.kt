package flipboard.gui

import android.view.View
import android.view.ViewGroup

/**
 * A card that can collapse into a small "floater" kept in view while the feed scrolls past it.
 * The offset runs from 0 (the full card) to 1 (fully collapsed); [collapseDistance] is how far the
 * card has to scroll for a full collapse.
 */
interface FloaterHost<T : View> {
    fun getView(): ViewGroup

    val collapseDistance: Int

    fun applyPageOffset(offset: Float)

    fun setOnFloaterDismissListener(listener: FloaterDismissListener?)
}
