/*
 * Shows a placeholder for a hidden item, with a message from the item's string resource and a
 * control for managing muted sources.
 */
package app.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.nativead.ActionHandler
import flipboard.service.Section
import res.IdRes
import res.LayoutRes

class HiddenItemHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.hidden_item, parent, false)) {

    private val messageView = itemView.findViewById<TextView>(IdRes.hidden_item_message)
    private val manageMutedView = itemView.findViewById<View>(IdRes.hidden_item_manage_muted_sources)

    init {
        // Attached once at creation, because it does not depend on the bound item.
        manageMutedView.setOnClickListener { actionHandler.manageMutedSources() }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // This is a smart cast; any other item type throws ClassCastException.
        packageItem as HiddenItem
        val message = itemView.context.getString(packageItem.messageResId)
        // Newlines become spaces, so the message reads as one continuous line.
        messageView.text = message.replace("\n", " ")
    }

}
