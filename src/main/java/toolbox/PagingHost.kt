package toolbox

import android.view.View

/**
 * A pager that lets a card inside it take over horizontal swipes: the card turns paging off
 * while it is active and resets it when it is left.
 */
interface PagingHost {
    fun setPagingEnabled(enabled: Boolean, animated: Boolean)

    /** Restores paging to what it was before any card changed it. */
    fun resetPaging()
}

/**
 * The nearest ancestor of this view that is a [PagingHost], else the hosting activity if it is
 * one. Outside any paging host there is no paging to change, and a host that ignores the calls is
 * returned.
 */
fun View.findHost(): PagingHost {
    var parent = parent
    while (parent != null) {
        if (parent is PagingHost) {
            return parent
        }
        parent = parent.parent
    }
    var context = context
    while (context is android.content.ContextWrapper) {
        if (context is PagingHost) {
            return context
        }
        context = context.baseContext
    }
    return NoPagingHost
}

private object NoPagingHost : PagingHost {
    override fun setPagingEnabled(enabled: Boolean, animated: Boolean) {}

    override fun resetPaging() {}
}
