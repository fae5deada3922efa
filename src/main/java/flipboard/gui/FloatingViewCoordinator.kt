package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps collapsible cards ([FloaterHost]) of a feed in view: as a registered card scrolls up out of
 * the list it collapses (offset 0 to 1 over its collapse distance) and is held against the top
 * edge until the card has gone by. A dismissed floater is dropped and laid back in its card.
 */
class FloatingViewCoordinator(private val recyclerView: RecyclerView) {

    private val floaters = linkedMapOf<Int, FloaterHost<*>>()

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            update()
        }
    }

    init {
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun removeFloatingView(position: Int) {
        floaters.remove(position)?.let { release(it) }
    }

    /** Drops every floater, for a feed that is reloaded from the start. */
    fun reset() {
        floaters.values.forEach { release(it) }
        floaters.clear()
    }

    private fun release(host: FloaterHost<*>) {
        host.setOnFloaterDismissListener(null)
        host.getView().translationY = 0f
        host.applyPageOffset(0f)
    }

    /** Collapses and pins every floater whose card is on screen, from how far it scrolled. */
    fun update() {
        for ((position, host) in floaters) {
            val holder = recyclerView.findViewHolderForAdapterPosition(position) ?: continue
            val card = holder.itemView
            val top = card.top - recyclerView.paddingTop
            if (top >= 0) {
                host.getView().translationY = 0f
                host.applyPageOffset(0f)
                continue
            }
            val distance = host.collapseDistance.coerceAtLeast(1)
            val offset = (-top.toFloat() / distance).coerceIn(0f, 1f)
            host.applyPageOffset(offset)
            // Pinned at the list's top edge while any of the card is left to show it in.
            val room = (card.height - host.getView().height).coerceAtLeast(0)
            host.getView().translationY = (-top).coerceAtMost(room).toFloat()
        }
    }
}
