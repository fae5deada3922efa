/*
 * A card in the home carousel that shows one FeedItem and places its child views by hand. bindItem
 * fills the title, excerpt, attribution, image or inline video, video icon and duration, section
 * actions button and paywall indicator, and sets which of them are visible. onMeasure picks a
 * LayoutMode by comparing the given width with half the screen width, and setLayout restyles
 * margins, colours and fonts for that mode. onMeasure then measures the children in an order where
 * each one's height is taken from the space left for the next. onLayout positions the children
 * from those measured sizes, using the same mode. mainSection and item are set only by bindItem,
 * and allowAutoPlay is read there, so it must be set before binding.
 */
package flipboard.gui.section.item

import ai.AttrRes
import ai.ColorRes
import ai.DimenRes
import ai.DrawableRes
import ai.IdRes
import ai.LayoutRes
import ai.StringRes
import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import flipboard.gui.ActionPopupMenu
import flipboard.gui.CarouselItemBase
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.lazyDimen as bindDimen
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionSmall
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DeviceCapabilities
import app.feed.ui.MagazineMenu
import app.feed.ui.ProfileMenu
import app.feed.ui.TopicCustomizeSheet
import utils.DimensionUtils
import utils.ViewUtils.resolveColor as getColorCompat
import utils.ViewUtils.resolveColor as getThemeColor
import extensions.setTextOrGone
import events.EditionChangedEvent
import ads.nativead.NavigationHelper
import extensions.findActivity as getFlipboardActivity

/**
 * Item view for the home carousel.
 */
class HomeCarouselItemView(context: Context) : CarouselItemBase(context), ItemView {
    private val paywallIndicatorView: PaywallIndicatorView by bindView(IdRes.home_carousel_item_paywall_indicator)
    private val titleView: TextView by bindView(IdRes.home_carousel_item_title)
    private val excerptView: FLStaticTextView by bindView(IdRes.home_carousel_item_excerpt)
    private val imageView: FLMediaViewGroup by bindView(IdRes.home_carousel_item_image)
    private val videoView: FLFlippableVideoView by bindView(IdRes.home_carousel_item_video)
    private val videoIconView: ImageView by bindView(IdRes.home_carousel_item_video_icon)
    private val playbackDurationTextView: TextView by bindView(IdRes.home_carousel_item_playback_duration)
    private val smallAttributionView: AttributionSmall by bindView(IdRes.home_carousel_item_attribution)
    private val logoView: View by bindView(IdRes.home_carousel_item_logo)
    private val sectionActionsButton: ImageView by bindView(IdRes.home_carousel_item_section_actions_button)

    /**
     * Inset used around the image and the playback duration in IMAGE_TOP, and only to the right of
     * the duration in FULL_BLEED.
     */
    private val margin: Int by bindDimen(DimenRes.home_carousel_item_margin)

    /**
     * Set by bindItem to the outer section, or to the item's own section when there is none.
     * setLayout and onMeasure check isInitialized because a measure pass can run before bindItem.
     * The icon choice and the click listener read it directly.
     */
    private lateinit var mainSection: Section

    /**
     * Returned by getItem; reading it before bindItem has run throws, since it is lateinit.
     */
    private lateinit var item: FeedItem
        private set

    /**
     * When true, bindItem hands the image group the result of getCroppableImages(4) instead of the
     * single available image.
     */
    private var useCroppedImages = false
    private var homeCarouselCoverEnabled = false

    /**
     * Only read from setLayout and onMeasure, so a new value shows up on the next measure pass;
     * this setter does not request one.
     */
    fun setHomeCarouselCover(homeCarouselCover: Boolean) {
        homeCarouselCoverEnabled = homeCarouselCover
    }

    /**
     * Chosen in onMeasure from the available width: full bleed when wider than half the screen,
     * image on top otherwise.
     */
    private var layoutMode = LayoutMode.IMAGE_TOP

    /**
     * IMAGE_TOP stacks the paywall indicator, title and excerpt under the image. FULL_BLEED lets
     * the image fill the card and overlays the title, duration and paywall indicator at the
     * bottom, above the attribution.
     */
    enum class LayoutMode {
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Runs on every onMeasure before any child is measured. Layout params are edited in place, and
     * the measuring that follows picks up the new margins and widths.
     */
    private fun setLayout(layoutMode: LayoutMode) {
        this.layoutMode = layoutMode

        val isFullBleed = layoutMode == LayoutMode.FULL_BLEED
        // mainSection is lateinit. The && chain short-circuits, so it is only read when the cover
        // is enabled and the mode is full bleed, and only once bindItem has set it.
        val showCoverActionsButton = homeCarouselCoverEnabled && isFullBleed && ::mainSection.isInitialized && (
            mainSection.hasCoverActions() ||
                mainSection.meta.dynamicFeed ||
                FlipboardManager.instance.user.isFollowing(mainSection)
            )

        // Inversion is only updated while the attribution is shown; a gone attribution keeps
        // whatever state it last had.
        if (smallAttributionView.visibility != GONE) {
            smallAttributionView.isInverted = isFullBleed
        }

        // Update the margins on the image, the playback duration and the paywall indicator
        val imageParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val durationParams = playbackDurationTextView.layoutParams as MarginLayoutParams
        val paywallParams = paywallIndicatorView.layoutParams as MarginLayoutParams
        if (isFullBleed) {
            // With no visible image or video, a full-bleed card gets a solid background colour.
            // Otherwise the background is cleared and foreground drawables are laid over both the
            // image group and the video.
            if (imageOrVideoView.visibility == GONE) {
                setBackgroundColor(getColorCompat(context, ColorRes.home_carousel_item_background))
            } else {
                background = null
                imageView.setMediaViewGroupForeground(
                    ResourcesCompat.getDrawable(
                        resources,
                        ColorRes.home_carousel_item_image_foreground,
                        null
                    )
                )
                videoView.foreground =
                    ResourcesCompat.getDrawable(resources, ColorRes.home_carousel_item_video_foreground, null)
            }
            // Full bleed: the image runs edge to edge, the duration is inset only from the right,
            // and the paywall indicator wraps its content.
            imageParams.setMargins(0, 0, 0, 0)
            durationParams.setMargins(0, 0, margin, 0)
            paywallParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            background = null
            // Image on top: the image is inset on the left, top and right, and the paywall
            // indicator spans the full width.
            imageParams.setMargins(margin, margin, margin, 0)
            durationParams.setMargins(0, 0, margin, margin)
            paywallParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        sectionActionsButton.isVisible = showCoverActionsButton
        paywallIndicatorView.isOverlay = isFullBleed
        paywallIndicatorView.isUseSmallVariant = !isFullBleed

        // The title colour, typeface and pixel size all switch with the mode; the size is applied
        // in raw pixels from a dimension resource.
        titleView.setTextColor(
            if (isFullBleed) {
                getColorCompat(context, ColorRes.home_carousel_item_title_full_bleed)
            } else {
                getThemeColor(context, AttrRes.textPrimary)
            }
        )
        val flipboardManager = FlipboardManager.instance
        titleView.typeface = if (isFullBleed) {
            flipboardManager.boldSerif
        } else {
            flipboardManager.bold
        }
        val dimen = resources.getDimensionPixelSize(
            if (isFullBleed) {
                DimenRes.home_carousel_item_title_text_size_full_bleed
            } else {
                DimenRes.home_carousel_item_title_text_size
            }
        )
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen.toFloat())
        // Hidden for full bleed; the IMAGE_TOP branch of onMeasure decides the excerpt's
        // visibility again later in the same pass.
        excerptView.isGone = isFullBleed
    }

    /**
     * Hide the video icon if the icon is oversize.
     */
    private fun hideOversizedVideoIcon() {
        // Uses measured sizes, so it must be called after both the icon and the image or video
        // have been measured. Example: a 200x100 image with a 48x90 icon hides the icon, since 90
        // > 80. Once hidden, the icon stays gone until bindItem shows it again.
        if (videoIconView.isGone) {
            return
        }

        val width = imageOrVideoView.measuredWidth
        val height = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight

        if (iconWidth > width * 0.8f || iconHeight > height * 0.8f) {
            videoIconView.isGone = true
        }
    }

    /**
     * Depends on the visibility that bindItem gave the video view, so after a rebind it can name a
     * different child.
     */
    private val imageOrVideoView: View
        get() {
            return if (videoView.isVisible) {
                videoView
            } else {
                imageView
            }
        }

    init {
        inflate(context, LayoutRes.home_carousel_item, this)
    }

    /**
     * Clicks and long clicks on the images are forwarded to this view's own handlers.
     */
    private val imageClickListener = View.OnClickListener { performClick() }
    private val imageLongClickListener = View.OnLongClickListener { performLongClick() }

    override fun findChildView(id: Int): View? = null

    override fun setActionListener(id: Int, onClickListener: View.OnClickListener) {
        findChildView(id)?.setOnClickListener(onClickListener)
    }

    // This view can't be dismissed
    override fun isDismissable(): Boolean = false

    // This view doesn't support offsets
    override fun setOffset(offset: Int): Boolean = false

    override fun getItem(): FeedItem = item; override fun getView(): HomeCarouselItemView
        = this

    /**
     * The stored request is combined with DeviceCapabilities.canAutoPlay() on every read. bindItem
     * reads it once, so changing it later does not switch an already bound item between video and
     * image.
     */
    private var allowAutoPlayRequested: Boolean = false

    var allowAutoPlay: Boolean
        get() = allowAutoPlayRequested && DeviceCapabilities.canAutoPlay()
        set(value) {
            allowAutoPlayRequested = value
        }

    /**
     * Returns without changing anything when itemSection or feedItem is null, leaving any earlier
     * binding in place.
     */
    override fun bindItem(section: Section?, itemSection: Section?, feedItem: FeedItem?) {
        if (itemSection == null || feedItem == null) {
            return
        }

        mainSection = section ?: itemSection
        item = feedItem

        smallAttributionView.apply {
            // Visibility comes from the attribution's own shouldShow. Tapping it opens the item
            // through NavigationHelper with the "layout_button" label.
            visibility = if (shouldShow()) View.VISIBLE else View.GONE
            bind(itemSection, feedItem)
            setOnClickListener {
                NavigationHelper.openItem(
                    feedItem,
                    itemSection,
                    this@HomeCarouselItemView.getFlipboardActivity(),
                    "layout_button",
                    false
                )
            }
        }

        titleView.apply {
            val strippedTitle = feedItem.strippedTitle
            if (!strippedTitle.isNullOrBlank()) {
                text = strippedTitle
                if (feedItem.isStoryboardSection) {
                    typeface = FlipboardManager.instance.black
                }
                visibility = View.VISIBLE
            } else {
                isGone = true
            }
        }

        excerptView.apply {
            val strippedExcerptText = feedItem.strippedExcerptText
            if (!strippedExcerptText.isNullOrBlank()) {
                setTextWithLanguage(strippedExcerptText, feedItem.language)
                isVisible = true
            } else {
                isGone = true
            }
        }

        // Inline video is used only when an H264 item exists and autoplay is allowed. The clip URL
        // is preferred over the full H264 URL. If either video dimension is 0, the image's
        // original size is used, e.g. a width of 1280 with a height of 0 falls back to the image
        // dimensions.
        val videoSource = feedItem.inlineH264VideoItem
        if (videoSource != null && allowAutoPlay) {
            imageView.visibility = GONE
            videoView.visibility = VISIBLE
            videoView.setVideoUrl(videoSource.videoClipURL ?: videoSource.h264URL)
            if (videoSource.width != 0 && videoSource.height != 0) {
                videoView.setVideoSize(videoSource.width, videoSource.height)
            } else {
                feedItem.availableImage?.let { image ->
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }
            videoView.isAutoPlay = allowAutoPlay
        } else {
            videoView.isGone = true
            // Without a usable video, the image group is shown when an image exists and hidden
            // otherwise. An empty croppable list leaves the group visible but without new images.
            feedItem.availableImage?.let { image ->
                imageView.visibility = VISIBLE
                val croppableImages = if (useCroppedImages) {
                    feedItem.getCroppableImages(4)
                } else {
                    listOf(image)
                }
                if (!croppableImages.isEmpty()) {
                    imageView.setImages(croppableImages, imageClickListener, imageLongClickListener)
                }
            } ?: run {
                imageView.isGone = true
            }
        }

        (feedItem.inlineH264OrYoutubeVideoItem ?: if (feedItem.isVideo) feedItem else null)
            ?.let { video ->
                videoIconView.visibility = VISIBLE
                val duration = video.duration
                val durationText = if (duration > 0) {
                    DateUtils.formatElapsedTime(duration.toLong())
                } else {
                    null
                }
                playbackDurationTextView.setTextOrGone(durationText)
            } ?: run {
                videoIconView.isGone = true
                playbackDurationTextView.isGone = true
            }

        sectionActionsButton.run {
            when {
                // Cover stories, topics and customizable non-profile sections get the customize
                // icon; every other section gets the overflow icon.
                mainSection.isCoverStories() || mainSection.isTopic() -> {
                    setImageResource(DrawableRes.ic_section_customize)
                    setBackgroundResource(DrawableRes.section_actions_button_background)
                }
                mainSection.isCustomizable() && !mainSection.isProfile() -> {
                    setImageResource(DrawableRes.ic_section_customize)
                    setBackgroundResource(DrawableRes.section_actions_button_background)
                }
                else -> {
                    setImageResource(DrawableRes.ic_section_overflow)
                }
            }

            // The listener reads mainSection when tapped, so it follows the latest bind. Branch
            // order matters: a dynamic feed gets the remove-from-favorites popup even if it is
            // also a topic or magazine. A section matching no branch does nothing on tap.
            setOnClickListener {
                when {
                    mainSection.meta.dynamicFeed -> {
                        val popupMenu = ActionPopupMenu(
                            this@HomeCarouselItemView.context,
                            sectionActionsButton
                        )
                        popupMenu.addItem(StringRes.remove_from_favorites) {
                            FavoritesRepository.optOutCarouselFavorite2(mainSection).subscribe(EditionChangedEvent())
                        }
                        popupMenu.show()
                    }
                    mainSection.isMagazine() -> {
                        MagazineMenu.show(
                            this@HomeCarouselItemView.getFlipboardActivity(),
                            mainSection,
                            FlipboardManager.instance.user.getMagazine(mainSection.meta.magazineTarget),
                            UsageEvent.MethodEventData.overflow_menu,
                            "home_carousel",
                        )
                    }
                    mainSection.isProfile() -> {
                        ProfileMenu.show(
                            this@HomeCarouselItemView.getFlipboardActivity(),
                            mainSection,
                            UsageEvent.MethodEventData.cover,
                            "home_carousel"
                        )
                    }
                    mainSection.isCoverStories() || mainSection.isTopic() || mainSection.isCustomizable() -> {
                        TopicCustomizeSheet.show(
                            this@HomeCarouselItemView.getFlipboardActivity(), mainSection,
                            UsageEvent.MethodEventData.cover,
                            "home_carousel",
                        )
                    }
                }
            }
        }

        // Shown only for paywalled items when neither the item nor its parent group carries a
        // flintAd.
        paywallIndicatorView.isVisible =
            feedItem.flintAd == null && feedItem.parentGroup?.flintAd == null && feedItem.paywall
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // Despite their names, these two hold this view's width and height, and they are used as
        // the right and bottom edges for placement.
        val paddingRight = right - left
        val paddingBottom = bottom - top
        CarouselItemBase.run {
            // Running top cursor; the image or video is placed first at the top-left corner, and y
            // advances past it.
            var y = paddingTop

            // The image view always needs to be top left.
            y += placeTop(imageOrVideoView, y, paddingLeft, paddingRight, Gravity.LEFT)
            // Must follow placing the image or video, because the icon is centred in that view's
            // final bounds.
            layoutCentered(
                videoIconView,
                imageOrVideoView.left,
                imageOrVideoView.top,
                imageOrVideoView.right,
                imageOrVideoView.bottom
            )
            // The small attribution view is at the bottom left of the view.
            val attributionHeight = placeBottom(
                smallAttributionView, paddingBottom,
                paddingLeft, paddingRight, Gravity.LEFT
            )

            when (layoutMode) {
                LayoutMode.FULL_BLEED -> {
                    layoutFromLeft(logoView, paddingLeft, paddingTop, paddingBottom, Gravity.TOP)
                    layoutFromRight(sectionActionsButton, paddingRight, paddingTop, paddingBottom, Gravity.TOP)
                    // Title and playback duration sit above the attribution, the paywall
                    // indicator above the title.
                    placeBottom(
                        titleView, paddingBottom - attributionHeight,
                        paddingLeft, paddingRight, Gravity.LEFT
                    )
                    placeBottom(
                        playbackDurationTextView, paddingBottom - attributionHeight,
                        paddingLeft, paddingRight, Gravity.RIGHT
                    )
                    // The indicator's bottom edge is the title's top minus the title's top margin,
                    // so it stacks directly above the title including that margin.
                    placeBottom(
                        paywallIndicatorView,
                        titleView.top - ((titleView.layoutParams as? MarginLayoutParams)?.topMargin ?: 0),
                        paddingLeft, paddingRight,
                        Gravity.LEFT,
                    )
                }
                // The duration is aligned to the bottom end inside the image's horizontal bounds.
                // y then advances past the paywall indicator, and the excerpt starts at the
                // title's bottom edge.
                LayoutMode.IMAGE_TOP -> {
                    // The paywall indicator and title sit below the image, the excerpt below the title.
                    placeBottom(
                        playbackDurationTextView, imageOrVideoView.bottom,
                        imageOrVideoView.left, imageOrVideoView.right, Gravity.END
                    )
                    y += placeTop(paywallIndicatorView, y, paddingLeft, paddingRight, Gravity.CENTER)
                    placeTop(titleView, y, paddingLeft, paddingRight, Gravity.LEFT)
                    placeTop(excerptView, titleView.bottom, paddingLeft, paddingRight, Gravity.LEFT)
                }
            }
        }
    }

    /**
     * Takes the spec sizes as its own size in both modes. Example: on a 1080 px wide screen the
     * threshold is 540, so a width of 600 gives FULL_BLEED and exactly 540 gives IMAGE_TOP.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )

        val modeChangeWidth = DimensionUtils.getScreenWidth() / 2
        val mode = if (View.MeasureSpec.getSize(widthMeasureSpec) > modeChangeWidth) {
            LayoutMode.FULL_BLEED
        } else {
            LayoutMode.IMAGE_TOP
        }
        setLayout(mode)

        // The icon and attribution are measured first; the attribution height is reserved out of
        // the vertical space for later children.
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val attributionViewHeight = CarouselItemBase.heightOf(smallAttributionView)
        when (layoutMode) {
            LayoutMode.FULL_BLEED -> {
                // The logo appears only in full bleed, with the cover enabled and a bound
                // cover-stories section.
                logoView.isVisible = homeCarouselCoverEnabled && ::mainSection.isInitialized && mainSection.isCoverStories()
                measureChildView(logoView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(sectionActionsButton, widthMeasureSpec, heightMeasureSpec)
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                // The image is measured with no space used, so it takes the whole card. The title
                // then loses the duration's width horizontally and the attribution's height
                // vertically.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideOversizedVideoIcon()
                measureChildView(
                    playbackDurationTextView,
                    widthMeasureSpec,
                    heightMeasureSpec
                )
                measureChildWithMargins(
                    titleView,
                    widthMeasureSpec,
                    CarouselItemBase.widthOf(playbackDurationTextView),
                    heightMeasureSpec,
                    attributionViewHeight,
                )
            }
            LayoutMode.IMAGE_TOP -> {
                logoView.isGone = true
                measureChildWithMargins(
                    paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec,
                    attributionViewHeight
                )
                // Heights accumulate downward. The paywall indicator gets the space left after the
                // attribution, and the title gets the space left after both. The image gets what
                // remains after all three: with a 400 height, a 40 attribution, a 20 indicator and
                // a 60 title, the image is measured against 280 less margins and padding.
                val indicatorHeight = attributionViewHeight + CarouselItemBase.heightOf(paywallIndicatorView)
                if (imageOrVideoView.isVisible) {
                    // The title is capped at two lines when an image or video is shown.
                    titleView.maxLines = 2
                    measureChildWithMargins(
                        titleView, widthMeasureSpec, 0, heightMeasureSpec,
                        indicatorHeight
                    )
                    val titleViewHeight = indicatorHeight + CarouselItemBase.heightOf(titleView)
                    measureChildWithMargins(
                        imageOrVideoView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        titleViewHeight,
                    )
                    hideOversizedVideoIcon()
                    measureChildView(
                        playbackDurationTextView,
                        widthMeasureSpec,
                        heightMeasureSpec
                    )
                    // With an image the excerpt is dropped. Without one, the duration is hidden
                    // and the excerpt is shown and measured in the space left below the title.
                    excerptView.isGone = true
                } else {
                    measureChildWithMargins(
                        titleView, widthMeasureSpec, 0, heightMeasureSpec,
                        indicatorHeight
                    )
                    val titleViewHeight = indicatorHeight + CarouselItemBase.heightOf(titleView)
                    playbackDurationTextView.isGone = true
                    excerptView.isVisible = true
                    measureChildWithMargins(
                        excerptView, widthMeasureSpec, 0, heightMeasureSpec,
                        titleViewHeight,
                    )
                }
            }
        }
    }
}
