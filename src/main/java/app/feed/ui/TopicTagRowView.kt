/*
 * Builds in code a horizontal row of a fixed number of tag views that share the width equally.
 * Each tag is a rounded, outlined text whose fill and text colour follow the view's selected
 * state. Callers reach the tags through topicTagViews to set their text, their selection and
 * whether a press animates them.
 */
package app.feed.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView

/** One row of the topic picker: [columnCount] topic tags of equal width. */
class TopicTagRowView(context: Context, columnCount: Int) : LinearLayout(context) {

    /**
     * Made once in the constructor, so the number of tags is fixed for the row's life.
     */
    val topicTagViews: List<TopicTagView> = List(columnCount) { TopicTagView(context) }

    init {
        orientation = HORIZONTAL
        // Each tag gets 4 dp on every side, so neighbouring tags sit 8 dp apart. Width 0 with
        // weight 1 splits the row evenly.
        val margin = (4 * resources.displayMetrics.density).toInt()
        topicTagViews.forEach { tag ->
            addView(tag, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(margin, margin, margin, margin) })
        }
    }

    /** A rounded topic tag; selected tags are filled. With touch scaling on, a press shrinks it a little. */
    class TopicTagView(context: Context) : AppCompatTextView(context) {
        private var touchScaling = false

        init {
            gravity = Gravity.CENTER
            // Long titles wrap to at most two lines.
            maxLines = 2
            val padding = (10 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                cornerRadius = 20 * resources.displayMetrics.density
                // The stroke is kept at least one pixel. At density 0.75, 1 × 0.75 would truncate
                // to 0.
                setStroke((1 * resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.DKGRAY)
                // The first matching state wins: a selected tag is filled dark grey, any other is
                // transparent. The text list below pairs white text with the fill.
                color = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(Color.DKGRAY, Color.TRANSPARENT))
            }
            setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(Color.WHITE, Color.DKGRAY)))
        }

        fun setTopicText(title: String?) {
            text = title
        }

        fun setTouchScalingEnabled(enabled: Boolean) {
            touchScaling = enabled
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Scaling is visual only. The event always goes on to super, so clicks still work.
            if (touchScaling) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(SCALE_DURATION_MS).start()
                    // Cancel also restores full size, so a gesture taken over elsewhere does not
                    // leave the tag shrunk.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animate().scaleX(1f).scaleY(1f).setDuration(SCALE_DURATION_MS).start()
                }
            }
            return super.onTouchEvent(event)
        }

        private companion object {
            const val PRESSED_SCALE = 0.94f
            const val SCALE_DURATION_MS = 100L
        }
    }
}
