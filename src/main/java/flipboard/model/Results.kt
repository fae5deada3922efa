package flipboard.model

/**
 * The common answer of the social and account endpoints: [success], an optional [result] of the
 * call's type, and on failure an [errormessage] (and a text fit to show, [displaymessage]).
 */
class FlapObjectResult<T> {
    @JvmField var success: Boolean = false
    @JvmField var code: Int = 0
    @JvmField var result: T? = null
    @JvmField var errormessage: String? = null
    @JvmField var displaymessage: String? = null
    @JvmField var errorcode: Int = 0
}

/** The long form of a short link; [result] is what the short link points to. */
class LengthenURLResponse {
    @JvmField var success: Boolean = false
    @JvmField var result: Result? = null

    class Result {
        @JvmField var url: String? = null
        @JvmField var sectionid: String? = null
        @JvmField var oid: String? = null
        @JvmField var type: String? = null
    }
}

/** The user's boards (home carousel topics built from several sections). */
class BoardsResponse {
    var success: Boolean = false
    var results: List<TocSection> = emptyList()
    var errormessage: String? = null
}

/** Community groups the user belongs to (or just joined or left). */
class CommunityListResult {
    var success: Boolean = false
    var communities: List<Magazine>? = null
}

/** Magazines owned by or contributed to by a user. */
class MagazineListResult {
    var success: Boolean = false
    var magazines: List<Magazine>? = null
}

/** The user's lists (such as thanks lists), one page at a time. */
class MyListResult {
    var success: Boolean = false
    var items: List<FeedItem>? = null
    var pageKey: String? = null
}

/** The user's storyboards. */
class ListStoryboardsResponse {
    var success: Boolean = false
    var packages: List<StoryboardPackage>? = null

    /** One storyboard; its [section] is where it can be opened. */
    class StoryboardPackage {
        var id: String? = null
        var title: String? = null
        var section: TocSection? = null

        fun toTocSection(): TocSection? = section?.also { toc ->
            if (toc.title == null) toc.title = title
        }
    }
}

/** A stream of feed items sent as one document under "stream". */
class FeedItemStream {
    private var stream: List<FeedItem>? = null

    fun getStream(): List<FeedItem>? = stream
}

/** User communications (tooltips, dialogs, education sheets) the server wants shown. */
class UserCommsResponse {
    var success: Boolean = false
    var results: List<UserCommsItem> = emptyList()
}
