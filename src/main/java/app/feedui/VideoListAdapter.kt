/*
 * Feeds a RecyclerView with an optional current-video entry, then a header, then either video
 * entries or a single no-more-videos entry. updateItems rebuilds the whole list, while addVideo
 * appends one entry. Binding near the end asks the action handler for more. View types are the
 * ListItemType ordinals, and onCreateViewHolder maps them back.
 */
package app.feedui

import ads.nativead.ActionHandler
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.ListItemType
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem

class VideoListAdapter(private val actionHandler: ActionHandler, private val onClickVideo: (ValidItem<FeedItem>) -> Unit) : RecyclerView.Adapter<ItemViewHolder>() {
    private val items = mutableListOf<ListItem2>()

    fun addVideo(item: VideoUrlItem<FeedItem>) {
        items.add(VideoListItem(item))
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
        // Near the end of the list, ask for more items
        if (position + 5 >= items.size - 1) {
            actionHandler.loadMore()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Reverses the ordinal returned by getItemViewType. The when below covers every enum
        // constant.
        val enumType = ListItemType.values()[viewType]

        return when (enumType){
            ListItemType.CURRENT_VIDEO_INFO -> {
                VideoItemViewHolder(parent, actionHandler)
            }
            ListItemType.HEADER -> HeaderViewHolder(parent)
            ListItemType.VIDEO_ITEM -> VideoViewHolder(parent, onClickVideo)
            ListItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateItems(currentVideo: FeedItem?, items: List<VideoUrlItem<FeedItem>>, headerTitle: String) {
        this.items.clear()

        if (currentVideo != null) {
            val videoItem = currentVideo.toVideoItem(false)
            // toVideoItem can return null, and then no current-video entry is added.
            videoItem?.let {this.items.add(CurrentVideoItem(it))}
        }

        this.items.add(HeaderItem(headerTitle))

        // An empty list still gets the header, followed by a placeholder entry.
        if (items.isEmpty()) {
            this.items.add(NoMoreVideosItem())
        } else {
            items.forEach {
                this.items.add(VideoListItem(it))
            }
        }


        notifyDataSetChanged()
    }
}
