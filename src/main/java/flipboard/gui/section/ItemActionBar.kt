/*
 * Lays out an item's action bar: a comment box on top, hidden until asked for, then one horizontal
 * row holding the counts text and two square buttons. bind fills the counts from the item's
 * commentary and shows or hides each button by the item's flags. setInverted switches text and
 * icon tint between white and grey through applyColors, and it can be called before or after bind.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The row under an item: an optional "add a comment" box, the item's like and comment counts, and
 * the action buttons. Action 0 is the flip (add to magazine) button and action 1 the share
 * button; owners of the bar set their click listeners through [getActionView].
 */
class ItemActionBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val commentBox = TextView(context)
    private val countsView = TextView(context)
    private val flipButton = ImageView(context)
    private val shareButton = ImageView(context)
    /**
     * The order of this list sets the action indexes; getActionView(0) and getActionView(1) return
     * whatever sits first and second here.
     */
    private val actionViews: List<ImageView> = listOf(flipButton, shareButton)
    private var inverted = false
    private var item: FeedItem? = null

    /**
     * Declared above init because Kotlin runs property initializers and init blocks in source
     * order; declared below it, row would still be null when init adds children to it.
     */
    private val row = LinearLayout(context)

    init {
        orientation = VERTICAL
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val pad = (8 * density).toInt()
        commentBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        commentBox.text = "\u2026"
        commentBox.setPadding(pad, pad / 2, pad, pad / 2)
        commentBox.visibility = GONE
        addView(commentBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        countsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        countsView.maxLines = 1
        // Zero width with weight 1 gives the counts whatever width the fixed-size buttons leave,
        // and all of it when both buttons are GONE.
        row.addView(countsView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        flipButton.setImageResource(android.R.drawable.ic_menu_add)
        flipButton.contentDescription = "Flip"
        shareButton.setImageResource(android.R.drawable.ic_menu_share)
        shareButton.contentDescription = "Share"
        // A square of 40 dp: at density 2.0 that is 80 px, less 16 px of padding on each side for
        // the icon.
        val size = (40 * density).toInt()
        for (button in actionViews) {
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
            button.setPadding(pad, pad, pad, pad)
            row.addView(button, LayoutParams(size, size))
        }
        // Applies the grey, non-inverted colours once, so the bar is tinted before any setInverted
        // call.
        applyColors()
    }

    fun bind(section: Section?, item: FeedItem) {
        this.item = item
        val commentary = item.commentary
        val parts = mutableListOf<String>()
        // A count of zero is left out: likeCount 1234 with commentCount 0 gives "1.2K ♥", and both
        // zero leave the text empty.
        if (commentary.likeCount > 0) parts += "${FollowerCountFormatter.format(commentary.likeCount)} \u2665"
        if (commentary.commentCount > 0) parts += "${FollowerCountFormatter.format(commentary.commentCount)} \uD83D\uDCAC"
        countsView.text = parts.joinToString("  ")
        flipButton.visibility = if (item.canShareLink) VISIBLE else GONE
        shareButton.visibility = if (item.canShare) VISIBLE else GONE
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        applyColors()
    }

    /** The button of action [index] (0 flip, 1 share), or null for any other index. */
    fun getActionView(index: Int): View? = actionViews.getOrNull(index)

    /** Shows or hides the comment box above the counts. */
    fun setShowCommentBoxDecoration(show: Boolean) {
        commentBox.visibility = if (show) VISIBLE else GONE
    }

    fun getCommentBoxDecorationView(): View = commentBox

    /**
     * The counts are plain text with no spans, so setting the colour is enough here and no rebind
     * is needed.
     */
    private fun applyColors() {
        val color = if (inverted) Color.WHITE else 0xFF616161.toInt()
        countsView.setTextColor(color)
        commentBox.setTextColor(color)
        actionViews.forEach { it.setColorFilter(color) }
    }
}
