/*
 * Inflates the player feed header row and shows a `HeaderItem`'s title in it.
 */
package app.feedui

import res.IdRes
import res.LayoutRes
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import extensions.setTextOrGone

class HeaderViewHolder(parent: ViewGroup) : ItemViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.player_feed_header, parent, false)
) {

    private val titleView: TextView = itemView.findViewById(IdRes.player_feed_header_title)

    override fun bind(item: ListItem2) {
        // Throws `ClassCastException` if any other item type is bound here.
        item as HeaderItem
        titleView.setTextOrGone(item.title)
    }
}
