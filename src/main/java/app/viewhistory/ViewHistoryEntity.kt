package app.viewhistory

import androidx.recyclerview.widget.DiffUtil
import androidx.room.Entity
import androidx.room.PrimaryKey
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.model.toValidItem

/**
 * Entity for View History Item. The primary key is the item id.
 */
@Entity(tableName = "view_history")
data class ViewHistoryEntity(
    @PrimaryKey val id: String,
    val timeViewedSeconds: Long,
    val validItem: ValidItem<FeedItem>,
    val title: String?,
    val publisherName: String?,
    val domainName: String?,
    val type: String
) {
    companion object {
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
            override fun areItemsTheSame(
                oldItem: ViewHistoryEntity,
                newItem: ViewHistoryEntity
            ): Boolean {
                // Identity compares references, so an equal row from a newly loaded page counts as
                // a different item.
                return oldItem === newItem
            }

            override fun areContentsTheSame(
                oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity
            ): Boolean {
                // Data class equality compares every field, including validItem and
                // timeViewedSeconds.
                return oldItem == newItem
            }
        }

        val itemCallback: DiffUtil.ItemCallback<ViewHistoryEntity>
            get() = ITEM_CALLBACK

        /**
         * Returns null when the item cannot be converted or is not a post, section link or video;
         * such items are never recorded.
         */
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            val validItem =
                feedItem.toValidItem(false)?.takeIf { it is PostItem || it is SectionLinkItem || it is VideoItem }
            return validItem?.let {
                ViewHistoryEntity(
                    id = it.id,
                    timeViewedSeconds = System.currentTimeMillis() / 1000,
                    validItem = it,
                    title = ViewHistoryHelper.getItemTitle(it),
                    publisherName = ViewHistoryHelper.getSourceName(it),
                    domainName = it.sourceDomain,
                    type = it.type
                )
            }
        }
    }
}
