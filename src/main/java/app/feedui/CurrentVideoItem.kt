/*
 * Wraps a video item as a list entry of the current-video-info type.
 */
package app.feedui

import flipboard.activities.ListItemType
import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoItem(val videoItem: VideoItem<FeedItem>) : ListItem2(ListItemType.CURRENT_VIDEO_INFO)
