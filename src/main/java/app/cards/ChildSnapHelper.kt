package app.cards

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {

    private var orientationHelper: OrientationHelper? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // The cached helper is rebuilt whenever its layoutManager is not the same layout manager instance, so a
        // swapped layout manager never reuses it.
        if (orientationHelper == null || orientationHelper!!.layoutManager !== layoutManager) {
            orientationHelper = OrientationHelper.createVerticalHelper(layoutManager)
        }
        return orientationHelper!!
    }

    // Picks the snappable child whose center is closest to the center of the layout
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager.childCount == 0) {
            return null
        }

        val helper = getOrientationHelper(layoutManager)
        // With clipToPadding the center is startAfterPadding plus half of totalSpace. For example, 16 and 300
        // give 166. Otherwise it is half of end.
        val center: Int = if (layoutManager.clipToPadding) {
            helper.startAfterPadding + helper.totalSpace / 2
        } else {
            helper.end / 2
        }

        // Ties keep the earlier child because the comparison is strict. If no child passes
        // canSnapToChild, null is returned.
        var minViewCenterDelta = Int.MAX_VALUE
        var closestView: View? = null
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i)
            if (child != null && canSnapToChild(child)) {
                val viewCenter = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2
                val delta = Math.abs(viewCenter - center)
                if (delta < minViewCenterDelta) {
                    minViewCenterDelta = delta
                    closestView = child
                }
            }
        }
        return closestView
    }

    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        return false
    }
}
