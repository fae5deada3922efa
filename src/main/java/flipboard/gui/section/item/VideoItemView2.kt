/*
 * Shows one video feed item as a card: the init block inflates the video layout into this
 * ConstraintLayout and caches its child views, and bindItem then fills them from a FeedItem.
 * bindItem must succeed before getItem is called, because videoItem is a lateinit that only
 * bindItem sets. When the containing section or the item is null, binding returns early and leaves
 * the views as they were. The overflow button opens the shared section overflow menu through the
 * companion helper.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import res.R
import utils.ViewUtils

class VideoItemView2(context: Context) : ConstraintLayout(context), ItemView {
    /**
     * Only bindItem assigns this, so getItem throws UninitializedPropertyAccessException before
     * the first bind that gets past the null checks.
     */
    private lateinit var videoItem: FeedItem
    /**
     * inflate with a non-null root attaches the layout to that root and returns the root, so this
     * holds this view itself and not the inflated child.
     */
    private val itemView: View
    private val mediaView: FLMediaViewGroup
    private val titleView: TextView
    private val publisherView: TextView
    private val durationView: TextView
    private val overflowMenuButton: ImageView
    override fun getItem(): FeedItem
        = videoItem

    override fun getView(): VideoItemView2 {
        return this
    }

    override fun bindItem(targetSection: Section?, containingSection: Section?, item: FeedItem?) {
        // A null containingSection skips the whole bind, even for a valid item, because both the
        // attribution and the overflow menu take it.
        if (containingSection == null) return
        if (item == null) return
        videoItem = item

        // When availableImage is null, no setImage call is made for this bind.
        item.availableImage?.let {
            mediaView.setImage(listOf<Image>(it), null, null)
        }

        ViewUtils.setTextOrGone(titleView, item.strippedTitle)

        val publisherText = FollowerCountFormatter.buildAttribution(
            context,
            containingSection,
            item,
            ViewUtils.resolveColor(context, R.color.secondary_text),
            true,
            true,
            true
        )
        ViewUtils.setTextOrGone(publisherView, publisherText)

        // No duration text unless the item has a positive duration
        val durationText =
            item.duration.takeIf { it > 0L }?.let {
                // formatElapsedTime reads its argument as seconds: 75 gives "01:15" and 3725 gives
                // "1:02:05".
                DateUtils.formatElapsedTime(
                    it
                )
            }
        ViewUtils.setTextOrGone(durationView, durationText)

        // The listener captures this bind's item and section, and each later bind replaces it.
        overflowMenuButton.setOnClickListener { view ->
            openVideo(this@VideoItemView2, item, containingSection, view)
        }
    }

    /**
     * Because itemView is this view, the new top margin applies to the card itself. The cast
     * assumes the parent supplied MarginLayoutParams. The method reports true in every case.
     */
    override fun setOffset(offset: Int): Boolean {
        (itemView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = offset
        return true
    }

    override fun isDismissable(): Boolean = false

    override fun setActionListener(itemActionType: Int, onClickListener: View.OnClickListener) {
    }

    companion object {
        /**
         * The cast needs the view's context to be a FlipboardActivity, and the menu is anchored on
         * the card view.
         */
        private fun openVideo(videoItemView: VideoItemView2, item: FeedItem, section: Section?, view: View?) {
            SectionNavigator.showOverflowMenu(
                videoItemView.context as FlipboardActivity, videoItemView.getView(), item, section,
                null, null, 0, true, true, true, false, false, null
            )
        }
    }

    init {
        itemView = LayoutInflater.from(context).inflate(R.layout.item_video, this)
        mediaView = findViewById(R.id.item_video_media)
        titleView = findViewById(R.id.item_video_title)
        publisherView = findViewById(R.id.item_video_publisher_attribution)
        durationView = findViewById(R.id.item_video_playback_duration)
        overflowMenuButton = findViewById(R.id.item_video_overflow_menu)
    }
}
