/*
 * Builds a group header row in code and fills it from a GroupHeaderItem. The secondary constructor
 * creates the row and its two text views, `init` adds them to the row, and `bind` sets title,
 * color and link each time the holder is reused. A row that is not a GroupHeaderItem falls back to
 * the section's title in black, with no "see more".
 */
package app.cards

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.nativead.ActionHandler
import flipboard.app.R
import flipboard.service.Section

/**
 * The header above a group of cards: the group's title, and "See more" when the group links to
 * a section of its own.
 */
class GroupHeaderViewHolder private constructor(
    row: LinearLayout,
    private val titleView: TextView,
    private val seeMoreView: TextView,
    private val actionHandler: ActionHandler,
) : PackageItemViewHolder(row) {

    constructor(parent: ViewGroup, actionHandler: ActionHandler) : this(
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // 16dp in pixels, with half of that above and below. At density 2, for example, the
            // sides get 32px and the top and bottom 16px.
            val padding = (16 * parent.resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        },
        TextView(parent.context).apply {
            setTypeface(typeface, Typeface.BOLD)
            textSize = 16f
        },
        TextView(parent.context).apply { setText(R.string.group_header_see_more) },
        actionHandler,
    )

    init {
        // A width of 0 with weight 1 gives the title all the width "see more" leaves, which keeps
        // "see more" at the right end.
        row.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(seeMoreView)
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val header = packageItem as? GroupHeaderItem
        val franchise = header?.franchise
        titleView.text = franchise?.title ?: section.title
        // Set on every bind because a recycled row would otherwise keep the previous group's
        // color.
        titleView.setTextColor(header?.color ?: android.graphics.Color.BLACK)
        val link = franchise?.sectionLink
        seeMoreView.visibility = if (link != null) android.view.View.VISIBLE else android.view.View.GONE
        // Replaced on every bind so a reused row never opens an earlier group's link. Without a
        // link the view is gone and the lambda does nothing.
        seeMoreView.setOnClickListener { link?.let { actionHandler.openSectionLink(it) } }
    }
}
