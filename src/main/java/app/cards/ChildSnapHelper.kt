package app.cards

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.q_2
import androidx.recyclerview.widget.u_2

class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : q_2() {

    private var orientationHelper: u_2? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): u_2 {
        // The cached helper is rebuilt whenever k() is not the same layout manager instance, so a
        // swapped layout manager never reuses it.
        if (orientationHelper == null || orientationHelper!!.k() !== layoutManager) {
            orientationHelper = u_2.c(layoutManager)
        }
        return orientationHelper!!
    }

    // Picks the snappable child whose center is closest to the center of the layout
    override fun h(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager.childCount == 0) {
            return null
        }

        val helper = getOrientationHelper(layoutManager)
        // With clipToPadding the center is n() plus half of o(). For example, n()=16 and o()=300
        // give 166. Otherwise it is half of h().
        val center: Int = if (layoutManager.clipToPadding) {
            helper.n() + helper.o() / 2
        } else {
            helper.h() / 2
        }

        // Ties keep the earlier child because the comparison is strict. If no child passes
        // canSnapToChild, null is returned.
        var minViewCenterDelta = Int.MAX_VALUE
        var closestView: View? = null
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i)
            if (child != null && canSnapToChild(child)) {
                val viewCenter = helper.g(child) + helper.e(child) / 2
                val delta = Math.abs(viewCenter - center)
                if (delta < minViewCenterDelta) {
                    minViewCenterDelta = delta
                    closestView = child
                }
            }
        }
        return closestView
    }

    override fun a(velocityX: Int, velocityY: Int): Boolean {
        return false
    }
}
