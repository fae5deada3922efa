/*
 * Lays out a horizontal RecyclerView of three plain child views and checks the offsets
 * SpacingItemDecoration(10) gives each one. The first and last children get the whole space on
 * their outer edge, and neighbours get half of it.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpacingItemDecorationTest {
    @Test
    fun outerEdgesGetTheWholeSpaceAndNeighboursHalf() {
        val context = RuntimeEnvironment.getApplication()
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 3
        }
        // Measuring and laying out at 1000 by 100 is what creates the children that getChildAt
        // returns. Without it childCount would be zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 100)
        val decoration = SpacingItemDecoration(10)
        val offsets = (0 until list.childCount).map { Rect().also { r -> decoration.getItemOffsets(r, list.getChildAt(it), list, RecyclerView.State()) } }
        // With a space of 10, the first child gets left 10 and right 5, the middle one 5 and 5,
        // and the last 5 and 10. Top and bottom stay 0 in a horizontal list.
        assertEquals(listOf(Rect(10, 0, 5, 0), Rect(5, 0, 5, 0), Rect(5, 0, 10, 0)), offsets)
    }
}
