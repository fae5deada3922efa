/*
 * Renders a StatusItemCard. The factory picks one of three layouts from the view type, and the
 * constructor looks up views, builds the action bar and attribution child holders, adds playback
 * controls except for section-link layouts, and attaches click listeners. Bind must run before any
 * click, because both listeners read the lateinit statusItem. Bind fills the number and linkified
 * status text, then either fills or hides the embedded block, giving the status text fewer lines
 * when an embed is shown.
 */
package app.cards

import ads.nativead.ActionHandler
import ads.nativead.linkifySections
import app.cards.SectionFeedAdapter.Companion.ViewType
import res.ColorRes2
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.util.Patterns
import flipboard.gui.FLMediaView
import flipboard.model.VideoYoutubeItem
import flipboard.service.Section
import flipboard.util.ImageManager.createRequestBuilder
import utils.ViewUtils.resolveColor
import extensions.setTextOrGone as setOptionalText

/**
 * Private, so instances come only from Factory.create, which derives isSectionLink from the view
 * type.
 */
class StatusViewHolder private constructor(section: Section, view: View, private val actionHandler: ActionHandler, isSectionLink: Boolean)
    : SectionItemViewHolder(view) {
    /* views */
    private val statusNumberView: TextView
    private val statusTextContainer: View
    private val statusTextView: TextView
    private val embeddedContainer: View
    private val embeddedTitleView: TextView
    /**
     * Nullable; bind skips the author avatar step when the inflated layout lacks this view.
     */
    private val embeddedImage: FLMediaView?
    private val embeddedPublisherName: TextView
    private val embeddedImageView: FLMediaView
    private val embeddedImageContainer: View

    /* child view holders */
    private val actionBar: ActionBarViewHolder
    private val attribution: AttributionViewHolder
    /**
     * Null for the section-link layout, so bind's call to it is skipped there.
     */
    private val playbackControls: PlaybackControlsHolder?

    private lateinit var statusItem: StatusItemCard

    private fun onItemClick(itemView: View, view: View) {
        // Opens the status item itself, even when the card is backed by an embedded item.
        actionHandler.openItem(statusItem.statusItem, itemView, "layout")
    }

    companion object Factory {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: ActionHandler): StatusViewHolder {
            // Any view type other than the three status types falls back to the medium layout.
            val statusCardLayout = when(viewType) {
                ViewType.ITEM_STATUS_SECTION -> LayoutRes.package_item_status_section
                ViewType.ITEM_STATUS_MEDIUM -> LayoutRes.package_item_status
                ViewType.ITEM_STATUS_SMALL -> LayoutRes.package_item_status_small
                else -> LayoutRes.package_item_status
            }
            return StatusViewHolder(section,
                    LayoutInflater.from(parent.context).inflate(statusCardLayout, parent, false),
                    actionHandler, viewType == ViewType.ITEM_STATUS_SECTION)
        }
    }

    init {
        // Status text
        statusTextContainer = view.findViewById(IdRes.package_item_status_text_container)
        statusNumberView = view.findViewById(IdRes.package_item_status_number)
        statusTextView = view.findViewById(IdRes.package_item_status_text)

        // Embedded
        embeddedContainer = view.findViewById(IdRes.package_item_status_embedded_container)
        embeddedTitleView = view.findViewById(IdRes.package_item_status_embedded_title)
        embeddedImage = view.findViewById(IdRes.package_item_status_embedded_avatar)
        embeddedPublisherName = view.findViewById(IdRes.package_item_status_embedded_publisher_name)
        embeddedImageView = view.findViewById(IdRes.package_item_status_embedded_image)
        // falls back to the image itself when the layout has no container
        embeddedImageContainer = view.findViewById<View>(IdRes.package_item_status_embedded_image_container) ?: embeddedImageView

        actionBar = ActionBarViewHolder(view, actionHandler, true, false)
        attribution = AttributionViewHolder(section, view, actionHandler, false)
        playbackControls = if (isSectionLink) null else PlaybackControlsHolder(view, actionHandler)

        // Item click
        view.setOnClickListener { onItemClick(view, it) }
        // Embedded click
        embeddedContainer.setOnClickListener { onEmbeddedClick(it) }
    }

    private fun onEmbeddedClick(view: View) {
        // Does nothing for a status without an embedded item.
        statusItem.embeddedItem?.let {
            actionHandler.openItem(it.item, view, "layout")
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // Assigning here is what makes the click handlers usable; the cast throws for any other
        // card type.
        statusItem = packageItem as StatusItemCard
        actionBar.bind(packageItem)
        val feedItem = statusItem.statusItem.legacyItem
        attribution.bind(feedItem, statusItem.isInGroup())

        // Receives the embedded item, or null when the status embeds nothing.
        playbackControls?.bind(statusItem.embeddedItem?.item)

        // Status Text
        statusNumberView.setOptionalText(packageItem.numberText)
        val context = itemView.context
        // matches() needs the whole text to be a web address, so text that is only a bare address
        // is hidden, while text with words around an address is kept.
        val hideStatusText = packageItem.text?.let { Patterns.WEB_URL.matcher(it).matches() } ?: false
        val itemText = if (hideStatusText) null else packageItem.text // hide status text if it's the url anyway
        statusTextView.text = itemText?.linkifySections(packageItem.sectionLinks,
                resolveColor(context, ColorRes2.section_link_color)) { actionHandler.openSectionLink(it) }
        // The container also hides when the text was dropped above, because the text view then
        // holds null.
        statusTextContainer.visibility = if (statusTextView.text.isNullOrBlank()) View.GONE else View.VISIBLE

        // Embedded Item
        packageItem.embeddedItem?.let { embeddedItem ->
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitleView.text = embeddedItem.title

            // Embedded Publisher
            val displayName = if (embeddedItem.item is VideoYoutubeItem) {
                // For YouTube items the author is formatted together with the service name; a
                // missing author becomes an empty string, and trim removes the whitespace left at
                // the ends.
                context.getString(StringRes.author_on_service, embeddedItem.authorName ?: "",
                        context.getString(StringRes.youtube)).trim()
            } else embeddedItem.authorName
            embeddedPublisherName.text = displayName

            // Embedded Image
            if (embeddedItem.image != null) {
                // The container, or the image itself when there is no container, is shown only
                // when there is an image to load.
                embeddedImageContainer.visibility = View.VISIBLE
                createRequestBuilder(context)
                        .load(embeddedItem.image)
                        .into(embeddedImageView)
            } else {
                embeddedImageContainer.visibility = View.GONE
            }

            // Embedded Author Image
            embeddedImage?.run {
                val authorImage = embeddedItem.authorImage
                if (authorImage == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    createRequestBuilder(context)
                            .asCircle()
                            .placeholder(DrawableRes.avatar_placeholder)
                            .load(authorImage)
                            .into(embeddedImage)
                }
            }

            // With an embed the status text is limited to 3 lines, and without one to 10.
            statusTextView.maxLines = 3
        } ?: run {
            embeddedContainer.visibility = View.GONE
            statusTextView.maxLines = 10
        }
    }
}
