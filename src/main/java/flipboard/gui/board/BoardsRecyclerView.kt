/*
 * Shows a vertical list of TopicInfo items. HeaderInfo entries become group titles, and every
 * other entry becomes a tappable board row with a title and an optional subtitle. setBoards
 * replaces the list that the inner adapter reads directly and then refreshes every row, so changes
 * must go through it. A row's colors and subtitle depend on which TopicInfo subclass the item is.
 * A tap passes the bound item to onBoardClick when that callback is set.
 */
package flipboard.gui.board

import ai.ColorRes
import ai.ColorRes2
import ai.DimenRes
import ai.IdRes
import ai.LayoutRes
import ai.StringRes
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.TopSpacingDecoration
import flipboard.gui.bindView as holderBindView
import flipboard.gui.lazyColor
import flipboard.gui.lazyDimen
import flipboard.gui.lazyString
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import utils.StringUtils
import utils.ViewUtils

class BoardsRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val followersFormat by lazyString(StringRes.mb)
    private val withOneAndMoreFormat by lazyString(StringRes.cd)
    private val withTwoAndMoreFormat by lazyString(StringRes.dd)
    private val marginBetweenGroups by lazyDimen(DimenRes.P)
    private val defaultHeaderColor by lazyColor(ColorRes2.d)
    private val primaryTextColor = ViewUtils.resolveColor(context, ColorRes.m)
    private val relatedResultColor = ViewUtils.resolveColor(context, ColorRes.q)
    private val highlightColor = ViewUtils.resolveColor(context, ColorRes.o)
    private val adapter = BoardAdapter()
    private var boards: List<TopicInfo> = emptyList()
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    init {
        // Tells RecyclerView that its own size does not change when the adapter contents change.
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(TopSpacingDecoration(LinearLayoutManager.VERTICAL, resources.getDimensionPixelSize(DimenRes.H)))
        overScrollMode = OVER_SCROLL_NEVER
        setAdapter(adapter)
    }

    /**
     * notifyDataSetChanged rebinds every row, because no finer change information is kept.
     */
    fun setBoards(boards: List<TopicInfo>) {
        this.boards = boards
        adapter.notifyDataSetChanged()
    }

    /**
     * When isRelatedResult is true, the board title is drawn in highlightColor.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    class CustomBoardInfo(title: String, var colorResId: Int = ColorRes.m) : TopicInfo() {
        init {
            this.title = title
        }
    }

    inner class BoardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Only HeaderInfo items get type 0. CustomBoardInfo, SearchResultTopicInfo and plain
         * TopicInfo items all use the board row.
         */
        private var headerViewType = 0
        private val boardViewType = 1

        override fun getItemCount() = boards.size

        override fun getItemViewType(position: Int) = if (boards[position] is HeaderInfo) headerViewType else boardViewType

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bind(boards[position] as HeaderInfo, position)
                is BoardViewHolder -> holder.bind(boards[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if (viewType == headerViewType) HeaderViewHolder(parent) else BoardViewHolder(parent)
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.I, parent, false)) {
        val titleTextView: TextView by holderBindView(IdRes.h1)

        fun bind(headerInfo: HeaderInfo, position: Int) {
            with(itemView.layoutParams as MarginLayoutParams) {
                // The first header gets no top margin, and later headers are spaced from the group
                // above. The margin is set on every bind because holders are recycled.
                topMargin = if (position > 0) marginBetweenGroups else 0
            }
            titleTextView.setTextColor(if (headerInfo.isRelatedResult) relatedResultColor else defaultHeaderColor)
            titleTextView.text = headerInfo.title
        }
    }

    private inner class BoardViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.H, parent, false)) {
        val titleTextView: TextView by holderBindView(IdRes.g1)
        val subtitleTextView: TextView by holderBindView(IdRes.f1)

        init {
            // Reads the tag that bind sets last, so the click reports the item currently bound to
            // this recycled row.
            itemView.setOnClickListener { view ->
                onBoardClick?.invoke(view.tag as TopicInfo)
            }
        }

        fun bind(boardInfo: TopicInfo) {
            // Color precedence is a related search result, then a custom board's own resolved
            // color, then primaryTextColor. A search result whose isRelatedResult is false gets
            // the primary color.
            titleTextView.setTextColor(if ((boardInfo as? SearchResultTopicInfo)?.isRelatedResult == true) highlightColor else if (boardInfo is CustomBoardInfo) ViewUtils.resolveColor(context, boardInfo.colorResId) else primaryTextColor)
            titleTextView.text = boardInfo.title

            val subsections = boardInfo.subsections
            // A custom board's subtitle is an empty string when the topic locale is supported;
            // otherwise it is a string resource.
            val subtitle = if (boardInfo is CustomBoardInfo) {
                if (FlipboardManager.instance.isTopicLocaleSupported()) "" else context.getString(StringRes.ad)
            } else {
                when {
                    // Example: subsections A, B, C format A and B with the two-item string, a
                    // single subsection uses its title alone, and with no subsections and 0
                    // followers the subtitle is null.
                    subsections != null && subsections.any() -> {
                        if (subsections.size > 1) StringUtils.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title) else StringUtils.format(withOneAndMoreFormat, subsections[0].title)
                    }
                    boardInfo.followers >= 1 -> StringUtils.format(followersFormat, FollowerCountFormatter.format(boardInfo.followers))
                    else -> null
                }
            }

            ViewUtils.setTextOrGone(subtitleTextView, subtitle)

            // Stored so the click listener set in init can recover the item without holding its
            // own reference.
            itemView.tag = boardInfo
        }
    }
}
