/*
 * Holder for the fixed `player_no_more_videos` row, inflated without attaching to `parent`;
 * binding changes nothing.
 */
package app.feedui

import res.LayoutRes
import android.view.LayoutInflater
import android.view.ViewGroup

internal class NoMoreVideosViewHolder(parent: ViewGroup) : ItemViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.player_no_more_videos, parent, false)
) {

    // Static layout, nothing to bind.
    override fun bind(item: ListItem2) {
    }
}
