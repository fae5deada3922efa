package flipboard.model

/**
 * One search hit: a topic, profile, publisher or magazine. The full-search stream also uses it
 * for category markers, which carry [categoryList] and [categoryTitle].
 */
class SearchResultItem {
    @JvmField var remoteid: Any? = null
    @JvmField var feedType: String = ""
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var imageURL: String? = null
    @JvmField var service: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var customizationType: String? = null
    @JvmField var categoryList: String? = null
    @JvmField var categoryTitle: String? = null
    @JvmField var followers: Int = 0

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_LOADING = "loading"
    }
}

/** The hits of one kind (topics, people, magazines...) in a search answer. */
class SearchResultCategory {
    var category: String? = null
    var categoryTitle: String? = null
    var moreResult: String? = null
    var searchResultItems: List<SearchResultItem>? = null
}

/** A whole search answer sent as one document: its categories under "stream". */
class SearchResultStream {
    var stream: List<SearchResultCategory>? = null
}
