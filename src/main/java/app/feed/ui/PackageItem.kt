package app.feed.ui

/**
 * The pager adapter of the home carousel, as the carousel pager sees it: which page is current,
 * which one is home, and the feed shown on each page.
 */
interface PackageItem {
    val currentPage: Int
    val homePage: Int

    /** The board creator shown on the home page, if it is there. */
    val boardCreatorView: BoardCreatorView?

    /** The feed on page [index], or null when that page shows no feed. */
    fun getPageAt(index: Int): ContinueReadingHost?
}
