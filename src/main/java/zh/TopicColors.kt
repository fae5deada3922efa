@file:JvmName("TopicColors")

package zh

import extensions.ColorUtils
import flipboard.model.FeedItem

/** The color a topic group asks for, from its background color; null when it sets none. */
fun getTopicColor(item: FeedItem): Int? = item.getBackgroundColor()?.let { ColorUtils.parseColor(it) }
