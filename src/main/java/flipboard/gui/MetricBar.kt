/*
 * Builds one vertical cell per metric type inside a horizontal row, and keeps the cells in a map
 * keyed by type. setMetrics rebuilds every cell and sets which ones are clickable. addMetric
 * creates or rebinds one cell. The update methods only touch cells that already exist, so a type
 * never added is ignored. Colors depend on selectedType: with none selected every cell uses
 * selectedTextColor, otherwise only the matching cell does.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.Metric

/**
 * A row of counts (magazines, flips, followers, ...), each a number over its label. Metrics the
 * caller marks as clickable report taps with their type to the listener, and one metric can be
 * shown as selected. "Optional" metrics hide while their count is 0.
 */
class MetricBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Owns the views for one metric type. The click listener is set once and checks clickable at
     * tap time, so setMetrics can change clickability without setting the listener again.
     */
    private inner class Cell(val type: String) {
        val layout = LinearLayout(context)
        val countView = TextView(context)
        val labelView = TextView(context)
        var clickable = false

        init {
            layout.orientation = VERTICAL
            layout.gravity = Gravity.CENTER_HORIZONTAL
            val padding = (8 * resources.displayMetrics.density).toInt()
            layout.setPadding(padding, padding, padding, padding)
            countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            countView.setTypeface(countView.typeface, Typeface.BOLD)
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            layout.addView(countView)
            layout.addView(labelView)
            layout.setOnClickListener { if (clickable) onMetricClick?.invoke(type) }
        }
    }

    /**
     * Iteration order matches the order of views in the row, because each new cell is appended to
     * the row when it is first put here.
     */
    private val cells = LinkedHashMap<String, Cell>()
    private var onMetricClick: ((String) -> Unit)? = null
    private var selectedType: String? = null
    var selectedTextColor = 0xFF212121.toInt()
        /**
         * Setting either color repaints every cell right away through applyColors.
         */
        @JvmName("assignSelectedTextColor") set(value) {
            field = value
            applyColors()
        }
    var unselectedTextColor = 0xFF757575.toInt()
        @JvmName("assignUnselectedTextColor") set(value) {
            field = value
            applyColors()
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClick = listener
    }

    /** Shows [metrics] in this order; [isClickable] tells which types report taps. */
    fun setMetrics(metrics: List<Metric>?, isClickable: (String) -> Boolean) {
        removeAllViews()
        cells.clear()
        metrics.orEmpty().forEach { addMetric(it) }
        // Clickability is set only after all cells exist. Cells added later through addMetric
        // start out not clickable.
        cells.values.forEach { it.clickable = isClickable(it.type) }
        applyColors()
    }

    fun addMetric(metric: Metric) {
        val cell = cells.getOrPut(metric.type) {
            // Each cell gets zero width and weight 1, so the cells split the row's width evenly.
            Cell(metric.type).also { addView(it.layout, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
        }
        bind(cell, metric)
        applyColors()
    }

    fun removeMetric(type: String) {
        // Drops both the map entry and the view; an unknown type does nothing.
        cells.remove(type)?.let { removeView(it.layout) }
    }

    fun updateMetric(metric: Metric) {
        cells[metric.type]?.let { bind(it, metric) }
    }

    /** Like [updateMetric]; with [hideWhenZero] a zero count hides the metric. */
    fun updateOptionalMetric(metric: Metric, hideWhenZero: Boolean) {
        val cell = cells[metric.type] ?: return
        bind(cell, metric)
        // The zero check reads metric.raw as a long. A raw value of 0 hides the cell only when
        // hideWhenZero is true; otherwise the cell is made visible again.
        cell.layout.visibility = if (hideWhenZero && countOf(metric) == 0L) GONE else VISIBLE
    }

    fun updateCount(type: String, count: Int) {
        val cell = cells[type] ?: return
        cell.countView.text = FollowerCountFormatter.format(count)
        // The count is set directly. A label is filled in only when the cell has none, so a label
        // already bound from a metric is kept.
        if (cell.labelView.text.isNullOrEmpty()) cell.labelView.text = defaultLabel(type)
    }

    fun updateOptionalCount(type: String, count: Int, hideWhenZero: Boolean) {
        updateCount(type, count)
        cells[type]?.layout?.visibility = if (hideWhenZero && count == 0) GONE else VISIBLE
    }

    fun setSelectedMetric(type: String?) {
        selectedType = type
        applyColors()
    }

    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
    }

    private fun bind(cell: Cell, metric: Metric) {
        cell.countView.text = FollowerCountFormatter.metricValue(metric)
        // A blank displayName falls back to the label for its type, and unknown types get an empty
        // label.
        cell.labelView.text = metric.displayName.takeIf { it.isNotBlank() } ?: defaultLabel(metric.type)
    }

    private fun countOf(metric: Metric): Long = metric.raw.toLong()

    private fun defaultLabel(type: String): String = when (type) {
        "articles" -> context.getString(R.string.gui_metric_articles)
        "favorite" -> context.getString(R.string.gui_metric_favorite)
        "magazineCount" -> context.getString(R.string.gui_metric_magazine_count)
        "packageCount" -> context.getString(R.string.gui_metric_package_count)
        "videos" -> context.getString(R.string.gui_metric_videos)
        "follow" -> context.getString(R.string.gui_metric_follow)
        "follower" -> context.getString(R.string.gui_metric_follower)
        else -> ""
    }

    private fun applyColors() {
        for ((type, cell) in cells) {
            // Example: with selectedType "follower", the follower cell gets selectedTextColor and
            // every other cell gets unselectedTextColor. With null, all cells use
            // selectedTextColor.
            val color = if (selectedType == null || type == selectedType) selectedTextColor else unselectedTextColor
            cell.countView.setTextColor(color)
            cell.labelView.setTextColor(color)
        }
    }
}
