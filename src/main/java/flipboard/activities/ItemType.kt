package flipboard.activities

/** Row kinds of the video list; the ordinal is the adapter's view type. */
enum class ItemType {
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS,
}

typealias ListItemType = ItemType
