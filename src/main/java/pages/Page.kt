package pages

import android.view.View

/**
 * A page of a flipped section: its view, the sub-page it shows when it has several, and whether
 * it is the page the user is looking at.
 */
interface Page {
    val view: View

    /** The sub-page shown, for pages that hold more than one. */
    var currentPage: Int

    /** How many sub-pages this page holds; 0 when it is a single page. */
    val pageCount: Int

    /** This page became the visible one; [userInitiated] when the user flipped to it. Returns whether it took the change. */
    fun setPageActive(userInitiated: Boolean): Boolean
}
