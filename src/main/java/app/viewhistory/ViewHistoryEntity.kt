/*
 * Maps a viewed feed item to one row of the view_history table and supplies the paging adapter's
 * diff rules. fromFeedItem converts the feed item to a ValidItem and keeps only post, section-link
 * and video kinds. It stamps the current time in seconds and copies the title, source name, domain
 * and type via ViewHistoryHelper. The item id is the primary key, so it identifies a row both in
 * the table and when diffing pages.
 */
package app.viewhistory

import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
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
@Entity(tableName = "view_history", indices = [Index(value = ["item_type"], name = "type_index")])
data class ViewHistoryEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "time_viewed") val timeViewedSeconds: Long,
    @ColumnInfo(name = "valid_item") val validItem: ValidItem<FeedItem>,
    val title: String?,
    @ColumnInfo(name = "publisher_name") val publisherName: String?,
    @ColumnInfo(name = "domain_name") val domainName: String?,
    @ColumnInfo(name = "item_type") val type: String
) {
    companion object {
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
            override fun areItemsTheSame(
                oldItem: ViewHistoryEntity,
                newItem: ViewHistoryEntity
            ): Boolean {
                // Rows of one item are the same even when a newly loaded page brings them as new
                // objects.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity
            ): Boolean {
                // Data-class equality compares every field, including the viewed time, so a
                // re-viewed item with a newer time counts as changed content.
                return oldItem == newItem
            }
        }

        /**
         * Exposes the one shared callback instance to adapters.
         */
        val itemCallback: DiffUtil.ItemCallback<ViewHistoryEntity>
            get() = ITEM_CALLBACK

        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            // A null from toValidItem and any kind outside the three kept ones both end in a null
            // result, so nothing gets stored.
            val validItem =
                feedItem.toValidItem(false)?.takeIf { it is PostItem || it is SectionLinkItem || it is VideoItem }
            return validItem?.let {
                // Dividing milliseconds by 1000 truncates: 5999 ms becomes 5 s, the unit that
                // time_viewed is queried and paged in.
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
