package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Stands in a page for an item that is not shown (hidden or flagged by the user): the layout
 * [layoutRes] carries a short message instead of the item. The replaced item stays reachable as
 * [getItem], so the page can put the item back.
 */
open class MessageItemView(context: Context, parent: ViewGroup?, layoutRes: Int) : ItemView {

    private val view: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
    private var item: FeedItem? = null

    override fun getView(): View = view

    override fun getItem(): FeedItem? = item

    override fun bindItem(parentSection: Section?, section: Section?, feedItem: FeedItem?) {
        item = feedItem
        view.tag = feedItem
    }

    override fun setActionListener(action: Int, onClickListener: View.OnClickListener?) {
        view.setOnClickListener(onClickListener)
    }

    override fun setOffset(offset: Int): Boolean = false

    override fun isDismissable(): Boolean = false
}

/** The placeholder of a flagged item inside a storyboard. */
typealias FlaggedItemViewHolder = MessageItemView
