package flipboard.gui.item

/** A paginated article (a "flipmag"), whose pages that play media know when they are the page in view. */
object FlipmagDetailView {
    /** A page told whether it is the one in view. */
    interface CurrentPageAware {
        fun setIsCurrentPage(isCurrentPage: Boolean)
    }
}
