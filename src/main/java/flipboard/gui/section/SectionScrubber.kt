package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R
import flipboard.app.flipping.FlippingContainer
import flipboard.flip.FlipView

/** Turns scrubber moves into jumps of a flip view. */
open class ScrubberListener(private val flipView: FlipView) {
    /** The reader let go of the scrubber at [page]. */
    open fun onScrubbed(page: Int) {
        flipView.scrollToPage(page, false)
    }
}

/**
 * The page slider under a tablet flip section: "First" and "Last" labels at its ends and a bar to
 * jump to any page. While a page flips, its copy shows the slider faded by how far it flipped.
 */
class SectionScrubber @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val firstLabel = TextView(context)
    private val lastLabel = TextView(context)
    private val seekBar = SeekBar(context)
    private var listener: ScrubberListener? = null
    private var pages = 0
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        for (label in listOf(firstLabel, lastLabel)) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            label.setPadding(padding / 2, 0, padding / 2, 0)
        }
        firstLabel.setText(R.string.gui_scrubber_first)
        lastLabel.setText(R.string.gui_scrubber_last)
        addView(firstLabel)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(lastLabel)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {
                listener?.onScrubbed(bar.progress)
            }
        })
        setNumberOfPages(0)
    }

    fun setScrubberListener(listener: ScrubberListener?) {
        this.listener = listener
    }

    fun setLeftLabelClick(onClick: (View) -> Unit) {
        firstLabel.setOnClickListener { onClick(it) }
    }

    fun setRightLabelClick(onClick: (View) -> Unit) {
        lastLabel.setOnClickListener { onClick(it) }
    }

    fun setNumberOfPages(count: Int) {
        pages = count
        seekBar.max = (count - 1).coerceAtLeast(0)
        visibility = if (count > 1) VISIBLE else INVISIBLE
    }

    fun setPosition(page: Int) {
        seekBar.progress = page.coerceIn(0, seekBar.max)
    }

    /** The height pages leave free for the scrubber: its measured height with margins. */
    fun getMeasuredChildHeight(): Int {
        val lp = layoutParams as? MarginLayoutParams
        return measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
    }

    /** Draws a faded copy of the scrubber along the bottom of a flipping page. */
    fun drawOverlay(canvas: Canvas, flipState: FlippingContainer.FlipState) {
        if (!flipState.isFlipping || width == 0 || height == 0) return
        overlayPaint.alpha = ((1f - kotlin.math.abs(flipState.offset)) * 255).toInt()
        canvas.save()
        canvas.translate(0f, (canvas.height - height).toFloat())
        canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint.alpha)
        draw(canvas)
        canvas.restore()
        canvas.restore()
    }
}
