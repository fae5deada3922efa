/*
 * Binds one history entity to a list row. The views are looked up once by id and may be missing;
 * each missing view's update is skipped. A tap hands the entity's item to the action handler with
 * view_history as the source.
 */
package app.viewhistory

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.nativead.ActionHandler
import flipboard.app.R
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * One read item of the history: title, publisher (or domain) with when it was read, and its
 * image. The row layout names its views [R.id.view_history_item_title],
 * [R.id.view_history_item_subtitle] and [R.id.view_history_item_image]. A tap opens the item again.
 */
class ViewHistoryViewHolder(
    itemView: View,
    private val actionHandler: ActionHandler,
    private val section: Section,
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Nullable, so a row layout without one of these views still binds.
     */
    private val titleView: TextView? = itemView.findViewById(R.id.view_history_item_title)
    private val subtitleView: TextView? = itemView.findViewById(R.id.view_history_item_subtitle)
    private val imageView: ImageView? = itemView.findViewById(R.id.view_history_item_image)

    fun bind(entity: ViewHistoryEntity) {
        titleView?.text = entity.title
        // Uses the publisher name, falling back to the domain.
        val source = entity.publisherName ?: entity.domainName
        // Seconds are scaled to milliseconds, e.g. 1,700 s becomes 1,700,000 ms. The span is
        // measured from now, with minute resolution.
        val readAt = DateUtils.getRelativeTimeSpanString(entity.timeViewedSeconds * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        // With no source, only the time is shown.
        subtitleView?.text = if (source.isNullOrEmpty()) readAt else "$source · $readAt"
        // A post uses its first image and an image item its own image. Any other item has none.
        imageView?.let { image ->
            val validImage = when (val item = entity.validItem) {
                is PostItem -> item.images?.firstOrNull()
                is ImageItem -> item.image
                else -> null
            }
            // The image view is hidden when there is nothing to load, so the row shows no image
            // from an earlier binding.
            if (validImage != null) {
                image.visibility = View.VISIBLE
                ImageManager.with(itemView.context).load(validImage).intoImageView(image)
            } else {
                image.visibility = View.GONE
            }
        }
        // The listener is set on every bind, so it always opens the entity bound last.
        itemView.setOnClickListener { actionHandler.openItem(entity.validItem, itemView, "view_history") }
    }
}
