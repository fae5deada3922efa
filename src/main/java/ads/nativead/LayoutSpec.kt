/*
 * Sealed base type declaring the label formatter, colours, offset, title, size and enabled flag
 * that each layout variant must supply.
 */
package ads.nativead

import android.graphics.PointF

sealed class LayoutSpec {
    abstract fun formatLabel(width: Int, height: Int): String

    abstract val colors: IntArray

    abstract val offset: PointF?

    abstract val title: String

    abstract val width: Int

    abstract val height: Int

    abstract val isEnabled: Boolean
}
