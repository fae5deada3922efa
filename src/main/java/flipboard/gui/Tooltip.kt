/*
 * Shows a text bubble as a PopupWindow placed next to an anchor view. The init block builds the
 * styled TextView and wires tap and dismiss handling. show measures the bubble, picks a side from
 * the room around the anchor's position in its window, keeps the result inside the window, and
 * shows it. A main-thread Handler runs the optional auto-dismiss, and closing the popup in any way
 * cancels it.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A short text shown in a bubble next to an anchor view: above or below it ([Orientation.VERTICAL],
 * on the side with more room) or beside it ([Orientation.HORIZONTAL]). A hint is a lighter, more
 * transparent bubble. Tapping the bubble runs [onClick] and, when dismissible, closes it;
 * [onDismiss] hears every way it closes.
 */
open class Tooltip @JvmOverloads constructor(
    context: Context,
    private val anchor: View,
    private val orientation: Orientation = Orientation.VERTICAL,
    private val centerOnAnchor: Boolean = true,
    backgroundColor: Int? = null,
    textRes: Int = 0,
    text: CharSequence? = null,
    isHint: Boolean = false,
    onDismiss: (() -> Unit)? = null
) : PopupWindow(context) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    /** The same, with an action for a tap on the bubble. */
    constructor(
        context: Context,
        anchor: View,
        orientation: Orientation,
        centerOnAnchor: Boolean,
        backgroundColor: Int?,
        textRes: Int,
        text: CharSequence?,
        isHint: Boolean,
        onClick: (() -> Unit)?,
        onDismiss: (() -> Unit)?
    ) : this(context, anchor, orientation, centerOnAnchor, backgroundColor, textRes, text, isHint, onDismiss) {
        // This runs after the primary constructor has set onClick to null. The tap listener reads
        // the field at tap time, so it uses the value set here.
        this.onClick = onClick
    }

    private var onClick: (() -> Unit)? = null
    private var dismissible = true
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The isShowing check makes a timer that fires after the popup has closed do nothing.
     */
    private val autoDismiss = Runnable { if (isShowing) dismiss() }
    private val textView = TextView(context)

    init {
        val density = context.resources.displayMetrics.density
        val padding = (12 * density).toInt()
        val bubbleColor = when {
            // An explicit color is used unless it is null or fully transparent. Otherwise the hint
            // color or the default bubble color is chosen.
            backgroundColor != null && backgroundColor != Color.TRANSPARENT -> backgroundColor
            isHint -> 0xCC424242.toInt()
            else -> 0xF0212121.toInt()
        }
        textView.text = text ?: if (textRes != 0) context.getText(textRes) else null
        textView.setTextColor(Color.WHITE)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isHint) 13f else 15f)
        // Horizontal padding is 12 dp and vertical padding two thirds of it: at density 2, 24 px
        // and 16 px.
        textView.setPadding(padding, padding * 2 / 3, padding, padding * 2 / 3)
        textView.maxWidth = (280 * density).toInt()
        textView.background = GradientDrawable().apply {
            cornerRadius = 8 * density
            setColor(bubbleColor)
        }
        textView.setOnClickListener {
            onClick?.invoke()
            if (dismissible) dismiss()
        }
        contentView = textView
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isFocusable = false
        // Removing the pending auto-dismiss here drops a waiting timer however the popup closes.
        setOnDismissListener {
            handler.removeCallbacks(autoDismiss)
            onDismiss?.invoke()
        }
    }

    /** Whether a tap on the bubble closes it. */
    fun setDismissible(dismissible: Boolean) {
        this.dismissible = dismissible
    }

    fun setDismissOnTouch(dismissOnTouch: Boolean) = setDismissible(dismissOnTouch)

    /** Closes the bubble by itself a few seconds after it shows. */
    fun setAutoDismiss(autoDismiss: Boolean) {
        // Any earlier timer is removed first, so repeated calls leave at most one pending.
        handler.removeCallbacks(this.autoDismiss)
        if (autoDismiss) handler.postDelayed(this.autoDismiss, AUTO_DISMISS_MS)
        autoDismissOn = autoDismiss
    }

    /**
     * Remembered so that show can restart the timer, making the delay count from when the bubble
     * appears.
     */
    private var autoDismissOn = false

    fun show() {
        // Without a window token the anchor is not attached, and showing a popup on it would fail.
        if (anchor.windowToken == null) return
        // The bubble is measured up front, at most the window's width wide, because placement
        // needs its size before it is shown.
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(anchor.rootView.width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val bubbleWidth = textView.measuredWidth
        val bubbleHeight = textView.measuredHeight
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val rootHeight = anchor.rootView.height
        val rootWidth = anchor.rootView.width
        val x: Int
        val y: Int
        if (orientation == Orientation.VERTICAL) {
            val spaceAbove = location[1]
            val spaceBelow = rootHeight - location[1] - anchor.height
            x = if (centerOnAnchor) location[0] + (anchor.width - bubbleWidth) / 2 else location[0]
            // The bubble goes below when it fits there or there is at least as much room as above.
            // Example: an anchor at y 100, 40 px high, in a 1000 px window leaves 860 px below, so
            // an 80 px bubble goes at y 140.
            y = if (spaceBelow >= bubbleHeight || spaceBelow >= spaceAbove) location[1] + anchor.height else location[1] - bubbleHeight
        } else {
            val spaceLeft = location[0]
            val spaceRight = rootWidth - location[0] - anchor.width
            // Same rule sideways: right of the anchor when it fits there or there is at least as
            // much room, otherwise ending at the anchor's left edge.
            x = if (spaceRight >= bubbleWidth || spaceRight >= spaceLeft) location[0] + anchor.width else location[0] - bubbleWidth
            y = if (centerOnAnchor) location[1] + (anchor.height - bubbleHeight) / 2 else location[1]
        }
        // Keeps the bubble inside the window. In a 1080 px window, a 300 px bubble at x -20 moves
        // to 0, and at x 900 it moves to 780; y is only kept from going negative.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x.coerceIn(0, (rootWidth - bubbleWidth).coerceAtLeast(0)), y.coerceAtLeast(0))
        if (autoDismissOn) setAutoDismiss(true)
    }

    private companion object {
        const val AUTO_DISMISS_MS = 5000L
    }
}

typealias TooltipWindow = Tooltip
