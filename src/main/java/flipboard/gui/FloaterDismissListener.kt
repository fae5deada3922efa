package flipboard.gui

/** Told when the user dismisses the floating card for the feed item at an adapter position. */
fun interface FloaterDismissListener {
    fun onDismiss(position: Int)
}
