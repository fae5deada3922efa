/*
 * A ViewPager whose swiping can be turned off with disableSwipe; while it is set, both touch
 * handlers return false, so the pager neither intercepts nor consumes touches and cannot be
 * swiped.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var disableSwipe = false

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onInterceptTouchEvent(event)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onTouchEvent(ev)
        }
    }

}
