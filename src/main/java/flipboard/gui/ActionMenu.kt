/*
 * Builds a popup menu at an anchor view whose entries map to actions by position: each item's id
 * is its index in the actions list, so a click looks up and runs the matching action. Every add
 * overload funnels into addItem with text and returns the menu for chaining; show does nothing
 * until an entry exists.
 */
package flipboard.gui

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

/**
 * A menu of actions that pops up at an anchor view. Each entry runs its action when chosen and
 * the menu closes.
 */
open class ActionMenu(private val context: Context, anchor: View) {

    private val popup = PopupMenu(context, anchor)
    private val actions = mutableListOf<() -> Unit>()

    init {
        popup.setOnMenuItemClickListener { item ->
            actions.getOrNull(item.itemId)?.invoke()
            true
        }
    }

    fun addItem(text: CharSequence, action: () -> Unit): ActionMenu {
        // Id and order are the list size before appending, so the third entry gets id 2, its index
        // once added.
        popup.menu.add(Menu.NONE, actions.size, actions.size, text)
        actions += action
        return this
    }

    fun addItem(textRes: Int, action: () -> Unit): ActionMenu = addItem(context.getText(textRes), action)

    fun add(textRes: Int, action: () -> Unit): ActionMenu = addItem(textRes, action)

    fun addText(text: CharSequence, action: () -> Unit): ActionMenu = addItem(text, action)

    fun addMenuItem(textRes: Int, action: () -> Unit): ActionMenu = addItem(textRes, action)

    val isEmpty: Boolean
        get() = actions.isEmpty()

    fun setOnDismissListener(listener: () -> Unit): ActionMenu {
        popup.setOnDismissListener { listener() }
        return this
    }

    fun show() {
        if (actions.isNotEmpty()) popup.show()
    }

    fun dismiss() = popup.dismiss()
}

typealias ActionPopupMenu = ActionMenu

typealias OverflowMenu = ActionMenu

typealias ActionSheet = ActionMenu
