/*
 * Sealed base for RecyclerView holders that fill their views from a ListItem2 through bind.
 */
package app.feedui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(listItem: ListItem2)
}
