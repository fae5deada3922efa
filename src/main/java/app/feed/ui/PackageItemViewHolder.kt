package app.feed.ui

import res.IdRes
import res.StringRes
import android.view.View
import android.widget.TextView
import flipboard.gui.lazyString
import flipboard.service.FlipboardManager

/**
 * Shows or hides the loading-failed message.
 *
 * While the fetch manager reports being offline, the offline title and subtitle are shown instead.
 */
internal class PackageItemViewHolder(
    private val itemView: View,
    onActionClick: (View) -> Unit
) {
    /**
     * Strings resolve lazily from the view, on their first use in show().
     */
    private val defaultTitle by itemView.lazyString(StringRes.loading_failed_title)
    private val defaultSubtitle by itemView.lazyString(StringRes.loading_failed_subtitle)
    private val offlineTitle by itemView.lazyString(StringRes.loading_failed_offline_title)
    private val offlineSubtitle by itemView.lazyString(StringRes.loading_failed_offline_subtitle)

    private val titleView = itemView.findViewById<TextView>(IdRes.loading_failed_title)
    private val subtitleView = itemView.findViewById<TextView>(IdRes.loading_failed_subtitle)
    private val actionButton = itemView.findViewById<View>(IdRes.loading_failed_action_button)

    init {
        // The callback receives the clicked button, not itemView.
        actionButton.setOnClickListener { onActionClick(it) }
    }

    /** Hides this display element. */
    fun hide() {
        // GONE removes the item from layout, not just from view.
        itemView.visibility = View.GONE
    }

    /** Renders the element, adjusting text content if currently offline. */
    fun show() {
        // Offline state is read on each show() call. The text stays as it was if connectivity
        // changes while the item is visible.
        val isOffline = FlipboardManager.instance.networkManager.isOffline()
        titleView.text = if (isOffline) offlineTitle else defaultTitle
        subtitleView.text = if (isOffline) offlineSubtitle else defaultSubtitle
        itemView.visibility = View.VISIBLE
    }
}
