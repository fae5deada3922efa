/*
 * Shows an image card in one of two layouts, normal or full page. create picks the layout from the
 * view type and builds the holder. The constructor finds the views, sets up an action bar and a
 * video-link binder, and installs click listeners. bind then fills every view from an
 * ImageCardItem. The listeners read imageItem, which only bind sets.
 */
package app.cards

import ads.nativead.ActionHandler
import app.cards.SectionFeedAdapter.Companion.ViewType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import extensions.cleanText
import extensions.setTextOrGone as setTextOrHide
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

class ImageItemViewHolder private constructor(
        section: Section,
        view: View,
        isFullPage: Boolean,
        private val actionHandler: ActionHandler
) : PackageItemViewHolder(view) {

    /**
     * Set in bind. A click before the first bind throws, because the lateinit property is still
     * uninitialized.
     */
    private lateinit var imageItem: ImageCardItem
    private val imageView: FLMediaView = view.findViewById(R.id.package_item_image_image)
    private val titleView: TextView = view.findViewById(R.id.package_item_image_title)
    private val subtitleView: TextView = view.findViewById(R.id.package_item_image_subtitle)
    private val actionBinder = ActionBarViewHolder(view, actionHandler, true, isFullPage)
    private val attributionHelper = VideoLinkBinder(section, view, actionHandler, isFullPage)

    init {
        view.setOnClickListener {
            actionHandler.openItem(imageItem.item, view, "layout")
        }
        subtitleView.setOnClickListener {
            imageItem.authorSectionLink?.let(actionHandler::openSectionLink)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        imageItem = packageItem as ImageCardItem
        actionBinder.bind(imageItem)
        attributionHelper.bind(imageItem.item.legacyItem as FeedItem, imageItem.isInGroup)
        // The view is cleared before a new request because the holder may be reused for a
        // different item.
        imageView.clear()
        val builder = ImageManager.createRequestBuilder(itemView.context)
        builder.validImage(imageItem.image)
                .into(imageView)
        titleView.setTextOrHide(imageItem.title)
        // The source domain is used only when the author display name is null.
        val subtitle = imageItem.authorDisplayName?.cleanText() ?: imageItem.sourceDomain
        subtitleView.setTextOrHide(subtitle)
    }

    companion object {
        fun create(
                section: Section,
                viewType: ViewType,
                parent: ViewGroup,
                actionHandler: ActionHandler): ImageItemViewHolder {
            // Only the two image view types are accepted. Any other type throws
            // IllegalArgumentException.
            val resId = when (viewType) {
                ViewType.ITEM_IMAGE -> R.layout.item_image
                ViewType.ITEM_IMAGE_FULL_PAGE -> R.layout.item_image_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ImageItemViewHolder::class.java.simpleName}!")
            }
            val view = LayoutInflater.from(parent.context).inflate(resId, parent, false)
            // This flag is passed on to both the action bar binder and the video-link binder.
            val isFullPage = viewType == ViewType.ITEM_IMAGE_FULL_PAGE

            return ImageItemViewHolder(section, view, isFullPage, actionHandler)
        }
    }
}
