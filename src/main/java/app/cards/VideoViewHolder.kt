/*
 * Binds a video card item into a small or medium video row. The companion create picks the layout
 * from the view type and builds the holder. bind stores the item and hands the action bar,
 * attribution and playback controls to helper holders. It then fills the media, title, avatar,
 * publisher line, quality badge and timestamp. The click listeners are set once at construction
 * and read whichever item was bound last.
 */
package app.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cards.SectionFeedAdapter.Companion.ViewType
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import utils.ViewUtils
import ads.nativead.ActionHandler
import ads.nativead.TextFormatter
import ads.nativead.formatTimestamp

class VideoViewHolder private constructor(
        section: Section,
        view: View,
        private val actionHandler: ActionHandler
) : SectionItemViewHolder(view) {

    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: ActionHandler): VideoViewHolder {
            // Only the two video view types map to a layout; any other type throws
            // IllegalArgumentException, so the adapter must route only ITEM_VIDEO_SMALL and
            // ITEM_VIDEO_MEDIUM here.
            val layoutRes = when (viewType) {
                ViewType.ITEM_VIDEO_SMALL -> LayoutRes.package_item_video_small
                ViewType.ITEM_VIDEO_MEDIUM -> LayoutRes.package_item_video_medium
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${VideoViewHolder::class.java.simpleName}!")
            }

            val v = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
            return VideoViewHolder(section, v, actionHandler)
        }
    }

    /**
     * Set on each bind; the click listeners read it, so a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: VideoCardItem

    private val mediaGroup: FLMediaViewGroup = view.findViewById(IdRes.package_item_video_media)
    private val titleView: TextView = view.findViewById(IdRes.package_item_video_title)
    private val publisherAvatar: FLMediaView = view.findViewById(IdRes.package_item_video_publisher_avatar)
    private val publisherNameView: TextView = view.findViewById(IdRes.package_item_video_publisher_name)
    private val timestampView: TextView = view.findViewById(IdRes.package_item_video_timestamp)

    private val menuBinder = ActionBarViewHolder(view, actionHandler, showTimestamp = false, invertColors = false)
    private val linkBinder = AttributionViewHolder(section, view, actionHandler, highlighted = false, hideWhenEmpty = true)
    private val priceBinder = PlaybackControlsHolder(view, actionHandler)

    init {
        // Tapping the row opens the currently bound item; the listener is registered once and
        // reads videoItem only at click time.
        view.setOnClickListener {
            actionHandler.openItem(videoItem.item, view, "layout")
        }

        publisherAvatar.setOnClickListener {
            // Does nothing when the bound item has no author section link.
            videoItem.authorSectionLink?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        videoItem = packageItem as VideoCardItem

        menuBinder.bind(videoItem)

        // Must run before the avatar check below, which reads linkBinder.isAuthorShown as left by
        // this bind.
        linkBinder.bind(videoItem.item.legacyItem, videoItem.isInGroup)

        priceBinder.bind(videoItem.item)

        val context = itemView.context
        val images = videoItem.images?.map { FLMediaViewGroup.MediaItem.MediaImageItem(it) }
        // A null or empty image list hides both the media group and the playback controls.
        if (images.isNullOrEmpty()) {
            mediaGroup.visibility = View.GONE
            priceBinder.hide()
        } else {
            mediaGroup.visibility = View.VISIBLE
            mediaGroup.bindMedia(images, null, null)
        }


        titleView.setText(videoItem.title)

        // The avatar is only shown when the attribution row does not already show the author
        val avatarImage = videoItem.authorSectionLink?.image
        if (avatarImage != null && !linkBinder.isAuthorShown) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context).load(avatarImage).placeholder(DrawableRes.avatar_placeholder).circleCrop().into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        publisherNameView.setText(TextFormatter.formatLinkText(context, videoItem.authorSectionLink,
                videoItem.attribution, videoItem.item.legacyItem.itemPrice, ViewUtils.resolveColor(context, ColorRes.secondary_text),
                FlipboardManager.instance.normal, videoItem.item is VideoYoutubeItem,
                videoItem.item.authorDisplayName) {
            actionHandler.openSectionLink(it)
        })

        // A resource id of 0 sets no drawable, so only high-quality items show the badge at the
        // start of the publisher line.
        publisherNameView.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.isHighQuality) DrawableRes.high_quality_badge else 0, 0, 0, 0)

        val timestamp = videoItem.item.dateCreated
        // A missing creation date sets null, which clears any timestamp left from a previous bind.
        timestampView.text = timestamp?.let {
            formatTimestamp(it, itemView.context, false)
        }
    }
}
