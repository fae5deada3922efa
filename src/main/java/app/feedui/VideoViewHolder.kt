/*
 * Row holder for one video. `bind` fills the thumbnail, title, publisher name and avatar, the
 * duration and the creation time. Optional fields hide their view when missing. A click on the row
 * passes the currently bound item to the `onClickVideo` callback supplied by the creator.
 */
package app.feedui

import res.IdRes
import res.LayoutRes
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.nativead.formatTimestamp
import extensions.setTextOrGone
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.util.ImageManager

internal class VideoViewHolder(parent: ViewGroup, onClickVideo: (ValidItem<FeedItem>) -> Unit) : ItemViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.player_item_video, parent, false)
) {

    /**
     * Set only in `bind`. A click before the first bind throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var videoItem: VideoUrlItem<FeedItem>
    private val imageView: FLMediaView = itemView.findViewById(IdRes.player_item_video_media)
    private val titleView: TextView = itemView.findViewById(IdRes.player_item_video_title)
    private val durationView: TextView =  itemView.findViewById(IdRes.player_item_playback_duration)
    private val publisherNameView: TextView = itemView.findViewById(IdRes.player_item_video_publisher_name)
    private val avatarView: FLMediaView = itemView.findViewById(IdRes.player_item_video_publisher_avatar)
    private val timestampView: TextView = itemView.findViewById(IdRes.player_item_video_timestamp)

    init {
        // The field is read at click time, so a recycled holder reports whatever item it was last
        // bound to.
        itemView.setOnClickListener { onClickVideo(videoItem) }
    }

    override fun bind(item: ListItem2) {
        item as VideoListItem
        item.videoItem.let { videoItem ->
            this.videoItem = videoItem
            ImageManager.createRequestBuilder(itemView.context).validImage(videoItem.image).into(imageView)
            titleView.text = videoItem.title
            // With no author section link, null is set and the name shows as empty, not gone.
            publisherNameView.text = videoItem.authorSectionLink?.title

            // The duration is treated as seconds by `formatElapsedTime`: 125 becomes `"02:05"`. A
            // null duration hides the view.
            val durationValue = videoItem.duration?.toLong()?.let { DateUtils.formatElapsedTime(it) }
            durationView.setTextOrGone(durationValue)

            // Visibility is set on both branches because a recycled holder may carry `GONE` from a
            // previous item.
            if (videoItem.authorSectionLink?.image != null) {
                avatarView.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(itemView.context).originalSize().validImage(videoItem.authorSectionLink?.image)
                    .into(avatarView)
            } else {
                avatarView.visibility = View.GONE
            }

            // A null `dateCreated` hides the timestamp view.
            timestampView.setTextOrGone(videoItem.dateCreated?.let { formatTimestamp(it, itemView.context, false) })
        }
    }
}
