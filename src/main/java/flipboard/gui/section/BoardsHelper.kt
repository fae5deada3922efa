package flipboard.gui.section

import ads.nativead.CarouselPagerAdapter
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.service.Section
import ml.Callbacks
import ml.Listener
import ml.PageState

/** Puts the user's boards into the board carousel where a section or item is added to boards. */
object BoardsHelper {

    /**
     * Shows one card per board of [response] in [host] (the section's own card first), skipping
     * [hiddenIds]; boards in [selectedIds] are marked as chosen and those in [pendingIds] as being
     * changed. The boards' sections replace [items]. A tap on the section's card goes to
     * [sectionListener], on a board's card to [boardListener]. [callbacks] hears how it went.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun handleBoardsResponse(
        host: CarouselPagerAdapter,
        callbacks: Callbacks,
        section: Section?,
        pageState: PageState,
        items: MutableList<Any?>,
        activity: FlipboardActivity,
        feedItem: FeedItem?,
        selectedIds: Set<Any?>,
        hiddenIds: Set<Any?>,
        pendingIds: Set<Any?>,
        sectionListener: Listener,
        boardListener: Listener,
        response: BoardsResponse
    ) {
        if (!response.success) {
            callbacks.onBoardsFailed(IllegalStateException(response.errormessage ?: "Boards could not be loaded"))
            return
        }
        val boards = response.results.filter { it.remoteid !in hiddenIds }.map { Section(it) }
        items.clear()
        items.addAll(boards)
        val pages = ArrayList<View>()
        section?.let { own -> pages += card(activity, own.title, selected = false, pending = false) { sectionListener.onSectionClicked(own) } }
        for (board in boards) {
            val id = board.remoteId
            pages += card(activity, board.title, id in selectedIds, id in pendingIds) { boardListener.onSectionClicked(board) }
        }
        host.setPages(pages)
        callbacks.onBoardsLoaded(boards.size)
    }

    private fun card(activity: FlipboardActivity, title: String?, selected: Boolean, pending: Boolean, onClick: () -> Unit): View {
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        return TextView(activity).apply {
            text = title
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
            setPadding(padding, padding, padding, padding)
            alpha = if (pending) 0.5f else 1f
            isSelected = selected
            setOnClickListener { onClick() }
        }
    }
}
