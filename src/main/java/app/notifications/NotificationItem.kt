package app.notifications

import flipboard.model.FeedItem

/**
 * A row of the notifications list. [type] (also [kind]) is the row's view type: a notification
 * ([TYPE_NOTIFICATION]), a section header with [text], the loading row, or the "nothing here"
 * row. Every row carries a [feedItem]; for rows other than notifications it is an empty item.
 */
class NotificationItem private constructor(val type: Int, val feedItem: FeedItem, val text: String?) {

    val kind: Int
        get() = type

    companion object {
        const val TYPE_NOTIFICATION = 0
        const val TYPE_HEADER = 1
        const val TYPE_LOADING = 2
        const val TYPE_EMPTY = 4

        @JvmStatic
        fun fromFeedItem(item: FeedItem) = NotificationItem(TYPE_NOTIFICATION, item, item.text)

        @JvmStatic
        fun header(title: String) = NotificationItem(TYPE_HEADER, FeedItem(), title)

        @JvmStatic
        fun loadingItem() = NotificationItem(TYPE_LOADING, FeedItem(), null)

        @JvmStatic
        fun emptyItem() = NotificationItem(TYPE_EMPTY, FeedItem(), null)
    }
}

typealias NotificationListItem = NotificationItem
