/*
 * Binds a GenericItem into one of the generic package card layouts. The Factory inflates a layout
 * for each view type and derives two flags from it: full-page cards are drawn as overlay, and
 * small cards use the small paywall variant. The constructor looks up the child views, holding the
 * optional ones as nullable, and hands the root view to three helper binders. bind has to run
 * before any click, because both click handlers read the lateinit item it stores. It then fills
 * the media, paywall, numbered title, excerpt, avatar and publisher line.
 */
package app.cards

import ads.nativead.ActionHandler
import ads.nativead.TextFormatter
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.PaletteRes
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.colorLazy
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import utils.ViewUtils.resolveColor as getColorCompat
import utils.ViewUtils.resolveColor as getThemeColor
import utils.ViewUtils.setTextOrGone as updateText

class GenericPackageViewHolder private constructor(
        section: Section,
        view: View,
        private val overlay: Boolean,
        private val useSmallVariant: Boolean,
        private val actionHandler: ActionHandler) : SectionItemViewHolder(view) {

    /**
     * Set by bind; a click before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var genericItem: GenericItem

    /**
     * These views and excerptView are nullable because findViewById returns null when the inflated
     * layout has no such id, so bind guards each one with ?.
     */
    private val aspectRatioFrame: FixedAspectRatioFrameLayout?
    private val separator: View?
    private val mediaGroup: FLMediaViewGroup?
    private val mediaView: FLMediaView?
    private val paywallIndicator: PaywallIndicatorView
    private val titleView: TextView
    private val excerptView: TextView?
    private val avatarView: FLMediaView
    private val authorNameView: TextView
    /**
     * The accent color is resolved on its first read, and only a numbered title reads it.
     */
    private val accentColorLazy: Lazy<Int>
    private val accentColor: Int
        get() = accentColorLazy.value
    /**
     * Colour used for the publisher line on overlay cards.
     */
    private val defaultColor: Int
    private val mediaBinder: ActionBarViewHolder
    private val infoBinder: AttributionViewHolder
    private val paywallBinder: PlaybackControlsHolder

    init {
        aspectRatioFrame = view.findViewById(IdRes.package_item_generic_image_frame)
        separator = view.findViewById(IdRes.package_item_generic_separator)
        mediaGroup = view.findViewById(IdRes.package_item_generic_media_group)
        mediaView = view.findViewById(IdRes.package_item_generic_media)
        paywallIndicator = view.findViewById(IdRes.package_item_generic_paywall_indicator)
        titleView = view.findViewById(IdRes.package_item_generic_title)
        excerptView = view.findViewById(IdRes.package_item_generic_excerpt)
        avatarView = view.findViewById(IdRes.package_item_generic_publisher_avatar)
        authorNameView = view.findViewById(IdRes.package_item_generic_publisher_name)
        accentColorLazy = colorLazy(ColorRes.accent_color)
        defaultColor = getThemeColor(view.context, ColorRes.overlay_text_color)
        mediaBinder = ActionBarViewHolder(view, actionHandler, true, overlay)
        infoBinder = AttributionViewHolder(section, view, actionHandler, overlay)
        paywallBinder = PlaybackControlsHolder(view, actionHandler)
        // A tap anywhere on the card opens the item, while the avatar has its own listener that
        // opens the author's section.
        view.setOnClickListener { onItemClick(view, it) }
        avatarView.setOnClickListener { onAvatarClick(it) }
    }

    /**
     * Opens the bound item, passing the card's root view and the string "layout".
     */
    private fun onItemClick(itemView: View, view: View) {
        actionHandler.openItem(genericItem.item,
                itemView, "layout")
    }

    /**
     * Does nothing when the item has no author link.
     */
    private fun onAvatarClick(view: View) {
        genericItem.authorSectionLink?.apply { actionHandler.openSectionLink(this) }
    }

    /**
     * Delegates to the indicator's reset; bind does not call it.
     */
    fun resetPaywall() {
        paywallIndicator.reset()
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // Throws ClassCastException for any other package item type.
        val item = packageItem as GenericItem
        this.genericItem = item

        mediaBinder.bind(item)
        // Runs before the avatar step, which reads infoBinder.isAuthorShown.
        infoBinder.bind(item.item.legacyItem as FeedItem, item.isInGroup)
        paywallBinder.bind(this.genericItem.item)

        // Audio art is shown square (1f); every other item uses 16:9, since 16 / 9 ≈ 1.7778.
        aspectRatioFrame?.aspectRatio = if (item.item is AudioItem<*>) 1f else 1.7778f

        val context = itemView.context
        // A layout with one media view loads only the first image; otherwise the media group gets
        // every image, so an album with three images shows three.
        if (mediaView != null) {
            ImageManager.createRequestBuilder(context)
                    .validImage(item.images?.firstOrNull())
                    .into(mediaView)
        } else {
            val mediaImages = item.images?.map { FLMediaViewGroup.MediaItem.MediaImageItem(it) }
            // With no images, the frame and the separator are hidden and the excerpt may use four
            // lines instead of two.
            if (mediaImages.isNullOrEmpty()) {
                excerptView?.maxLines = 4
                aspectRatioFrame?.visibility = View.GONE
                separator?.visibility = View.GONE
            } else {
                excerptView?.maxLines = 2
                aspectRatioFrame?.visibility = View.VISIBLE
                separator?.visibility = View.VISIBLE
                mediaGroup?.setMedia(mediaImages, null, null)
            }
        }

        // Shown only for paywalled items; the overlay and small-variant flags come from the view
        // type chosen by the Factory.
        paywallIndicator.apply {
            visibility = if (item.item.hasPaywall) View.VISIBLE else View.GONE
            isOverlay = this@GenericPackageViewHolder.overlay
            setUseSmallVariant(useSmallVariant)
        }

        // A non-null itemIndex puts its number before the title in the accent colour, so index 3
        // with title "News" gives "3. News" with only "3. " coloured.
        titleView.text = if (item.itemIndex == null) {
            item.title
        } else {
            SpannableStringBuilder().run {
                val indexColorSpan = ForegroundColorSpan(accentColor)
                val start = length
                append("${item.itemIndex}. ")
                // The span runs from the length before the append to the current length, and
                // because its end is exclusive the title appended next stays outside it.
                setSpan(indexColorSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                append(item.title)
                // Copies the builder into an immutable SpannedString.
                SpannedString(this)
            }
        }

        // The excerpt is set through updateText only when packageItem is identical to
        // ITEM_POST_LARGE; otherwise it is hidden.
        if (genericItem.packageItem === SectionFeedAdapter.Companion.ViewType.ITEM_POST_LARGE) {
            excerptView?.apply { updateText(this, item.excerpt) }
        } else {
            excerptView?.visibility = View.GONE
        }

        val authorSectionLink = genericItem.authorSectionLink
        val avatarImage = authorSectionLink?.image
        // Shown only when the author link has an image and the info binder is not already showing
        // the author; in every other case, including a null link, the avatar is hidden.
        if (avatarImage != null && !infoBinder.isAuthorShown) {
            avatarView.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                    .validImage(avatarImage)
                    .placeholderRes(DrawableRes.avatar_placeholder)
                    .originalSize()
                    .into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }
        // Builds the publisher line from the author link, the author name, the item price, a
        // colour (the default colour on overlay cards, the palette colour otherwise), whether the
        // item is a YouTube video, and the author display name for AuthorInterface items. The
        // trailing lambda opens a section link when it is tapped.
        authorNameView.text = TextFormatter.formatLinkText(context,
                genericItem.authorSectionLink,
                genericItem.authorName,
                (genericItem.item.legacyItem as FeedItem).itemPrice,
                if (overlay) defaultColor else getColorCompat(context, PaletteRes.publisher_name_text),
                FlipboardManager.instance.normal,
                genericItem.item is VideoYoutubeItem,
                (genericItem.item as? AuthorInterface)?.authorDisplayName) {
            actionHandler.openSectionLink(it)
        }
        // A resource id of 0 means no drawable, so this also clears a badge left over from a
        // previously bound item.
        authorNameView.setCompoundDrawablesWithIntrinsicBounds(
                if (genericItem.highQuality) DrawableRes.high_quality_badge else 0, 0, 0, 0)
    }

    companion object Factory {
        fun create(section: Section,
                   viewType: SectionFeedAdapter.Companion.ViewType,
                   parent: ViewGroup,
                   actionHandler: ActionHandler): GenericPackageViewHolder {
            // Large cards reuse the medium layout and are told apart later in bind; any
            // unsupported view type throws IllegalArgumentException.
            val layoutId = when (viewType) {
                SectionFeedAdapter.Companion.ViewType.ITEM_POST_SMALL -> LayoutRes.package_item_generic_small
                SectionFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM -> LayoutRes.package_item_generic_medium
                SectionFeedAdapter.Companion.ViewType.ITEM_POST_LARGE -> LayoutRes.package_item_generic_medium
                SectionFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE -> LayoutRes.package_item_generic_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported " +
                        "by ${GenericPackageViewHolder::class.java.simpleName}!")
            }
            // Passing attachToRoot as false inflates the view without adding it to the parent.
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return GenericPackageViewHolder(section, view,
                    viewType === SectionFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE,
                    viewType === SectionFeedAdapter.Companion.ViewType.ITEM_POST_SMALL,
                    actionHandler)
        }
    }
}
