package ml

import flipboard.service.Section

/** What the boards page reports back while its boards response is handled. */
interface Callbacks {
    /** The boards were read and [count] of them are shown. */
    fun onBoardsLoaded(count: Int)

    fun onBoardsFailed(error: Throwable)
}

/** Told when a section or board on the boards page is picked. */
fun interface Listener {
    fun onSectionClicked(section: Section)
}

/** Where the boards page stands in its loading. */
enum class PageState {
    LOADING,
    LOADED,
    EMPTY,
    ERROR
}
