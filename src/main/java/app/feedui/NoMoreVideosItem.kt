/*
 * Data-less list entry whose only content is its `NO_MORE_VIDEOS` type.
 */
package app.feedui

import flipboard.activities.ItemType

class NoMoreVideosItem : ListItem2(ItemType.NO_MORE_VIDEOS)
