package flipboard.model

/**
 * Activity on items (likes, comments, shares) and profile metrics, as returned by the
 * commentary, activity and comments endpoints.
 */
class CommentaryResult {
    var success: Boolean = false
    var items: List<Item> = emptyList()
    var profileMetrics: List<Metric>? = null

    /** The activity of one item, keyed by its activity id. */
    class Item {
        var id: String? = null
        @JvmField var commentCount: Int = 0
        @JvmField var likeCount: Int = 0
        @JvmField var shareCount: Int = 0
        var commentary: List<Commentary>? = null
        var profileMetrics: List<Metric>? = null

        /** When this activity was fetched, in milliseconds; 0 when never. */
        @Transient
        var lastFetched: Long = 0
    }
}

/**
 * One piece of activity: a comment, a like, a share, or a contributor of a magazine. [type] is
 * "comment", "like", "share", "contributor" or "owner".
 */
class Commentary {
    @JvmField var id: String? = null
    @JvmField var type: String? = null
    @JvmField var text: String? = null
    @JvmField var dateCreated: Long = 0
    @JvmField var service: String? = null
    @JvmField var userid: String? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorDescription: String? = null
    @JvmField var authorImage: Image? = null
    @JvmField var sectionLinks: List<FeedSectionLink>? = null

    fun getItemId(): String? = id

    /** The link to the author's profile among [sectionLinks]. */
    fun findAuthorSectionLink(): FeedSectionLink? =
        sectionLinks?.firstOrNull { it.type == FeedSectionLink.TYPE_AUTHOR } ?: sectionLinks?.firstOrNull()
}

/**
 * A count shown on a profile or magazine, such as "articles" or "follower": [raw] is the
 * number, [value] the count as the server formatted it ("1.2K"), [displayName] its label.
 */
class Metric(
    var type: String = "",
    var displayName: String = "",
    var raw: Int = 0,
    var value: String = "",
)
