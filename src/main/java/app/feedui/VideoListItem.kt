/*
 * List entry of type `VIDEO_ITEM` wrapping one video feed item.
 */
package app.feedui

import flipboard.activities.ItemType
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

class VideoListItem(val videoItem: VideoUrlItem<FeedItem>) : ListItem2(ItemType.VIDEO_ITEM)
