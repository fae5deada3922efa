/*
 * Shows one feed item's video on a carousel page, with a title, publisher attribution and an item
 * action bar. When autoplay is not allowed, a static preview image with a play button takes the
 * video's place. bindItem stores the item, chooses which media views are visible and subscribes to
 * playback state to drive the progress spinner. onMeasure fits the media to the item's aspect
 * ratio and hides the title and attribution when they don't fit, and onLayout pins the action bar
 * to the bottom and centres the rest above it. bindItem must run before setActive or onMeasure,
 * because both read the lateinit item.
 */
package flipboard.gui.section.item

import ads.nativead.logNonFatal
import res.ColorRes2
import res.DimenRes
import res.IdRes
import res.LayoutRes
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.CarouselItemBase
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.lazyDimension
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.DeviceCapabilities
import flipboard.util.ImageManager
import utils.ViewUtils
import cards.CardView
import events.EditionChangedEvent

class CarouselVideoCard(context: Context) : CarouselItemBase(context), CarouselPage, ItemView, CardView {
    // View
    private val videoView by bindView<FLFlippableVideoView>(IdRes.video_view)
    private val titleTextView by bindView<TextView>(IdRes.title)
    private val publisherAttributionView by bindView<AttributionPublisher>(IdRes.publisher_attribution)
    private val previewImageView by bindView<FLMediaView>(IdRes.preview_image_view)
    private val progressBar by bindView<ProgressBar>(IdRes.video_progress_bar)
    private val playButton by bindView<ImageView>(IdRes.play_button_overlay)
    private val itemActionBar by bindView<ItemActionBar>(IdRes.item_action_bar)

    /**
     * Resolved only when first read, and used only as equal padding on all four sides on tablets.
     */
    private val itemSpaceLazy = lazyDimension(DimenRes.rounded_mag_item_positioning)
    private val itemSpace: Int
        get() = itemSpaceLazy.value.toInt()

    /**
     * Assigned in bindItem. setActive, getItem and onMeasure throw
     * UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var item: FeedItem
    /**
     * Vertical offset from setOffset. onLayout adds it to the top edge, and onMeasure counts it as
     * height already used before the action bar.
     */
    private var position = 0

    // Dependencies
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * The getter ANDs the stored flag with the device check on every read, so setting it true
     * cannot enable autoplay on a device that can't autoplay.
     */
    var allowAutoPlay = true
        get() = field && DeviceCapabilities.canAutoPlay()

    init {
        // The layout must be inflated into this view before any bindView-backed child is touched,
        // including the play button just below.
        LayoutInflater.from(context).inflate(LayoutRes.item_carousel_video, this)
        // Tapping the overlay is forwarded as a click on the card itself, so it reaches the card's
        // own click listener.
        playButton.setOnClickListener {
            performClick()
        }
    }

    override fun setActionListener(index: Int, onClickListener: OnClickListener) {
        // Only action index 0 is wired to the action bar; any other index is ignored.
        if (index == 0) {
            itemActionBar.getActionView(index)?.setOnClickListener(onClickListener)
        }
    }

    override fun setOffset(offset: Int): Boolean {
        // Stores the offset for measure and layout and always reports that it was applied.
        position = offset
        return true
    }

    override fun setActive(active: Boolean): Boolean {
        // Only ever turns autoplay on, never off, and skips items whose parent group is a
        // storyboard; a null parentGroup counts as not a storyboard. The return value simply
        // echoes the argument.
        if (item.parentGroup?.isStoryBoard != true && allowAutoPlay) {
            videoView.setAutoPlay(true)
        }
        return active
    }

    override fun getItem() = item

    override fun bindItem(previousSection: Section?, section: Section, item: FeedItem) {
        this.item = item

        if (FlipboardManager.instance.isTablet) {
            val itemSpace = this.itemSpace
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)
        ViewUtils.setText(titleTextView, item.title)
        publisherAttributionView.bindItem(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        val image: Image? = item.availableImage
        // The placeholder colour is set as background first, so the preview area stays coloured
        // even when the item has no image.
        previewImageView.setBackgroundColor(ViewUtils.resolveColor(context, ColorRes2.image_placeholder))
        if (image != null) {
            ImageManager.createRequestBuilder(context)
                    .placeholder(ColorRes2.image_placeholder)
                    .load(image)
                    .into(previewImageView)
        }

        // These four lines act as one switch: with autoplay the video and spinner show and the
        // preview and play button are gone; without it, the reverse.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (!allowAutoPlay) View.VISIBLE else View.GONE

        if (allowAutoPlay) {
            // Prefers videoClipURL and falls back to h264URL; no URL is set when autoplay is off.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }
        videoView.setMuted(false)
        videoView.videoStateObservable.subscribe(object : EditionChangedEvent<FLFlippableVideoView.VideoStateMessage>() {
            override fun onEvent(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                // The spinner is visible only while Preparing or Buffering. Error is logged as a
                // non-fatal and leaves the spinner as it was.
                when (videoStateMessage.state) {
                    FLFlippableVideoView.PlaybackState.Playing -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.PlaybackState.Preparing -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.PlaybackState.Paused -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.PlaybackState.Stopped -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.PlaybackState.Buffered -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.PlaybackState.Buffering -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.PlaybackState.Error -> logNonFatal(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutHelper = CarouselItemBase
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom
        val totalRight = right - left
        val totalBottom = bottom - top
        val actualRight = totalRight - paddingRight
        val actualBottom = totalBottom - paddingBottom

        // The content top starts below the top padding, shifted down by the carousel offset.
        var top = paddingTop + position
        val bottom = actualBottom

        // pin item action bar to the bottom.
        val itemActionBarHeight = layoutHelper.placeBottom(itemActionBar, bottom, paddingLeft, actualRight, Gravity.CENTER)
        // This value serves below as the lower edge of the area in which media, title and
        // attribution are centred.
        val actionBarIntrinsicHeight = bottom - itemActionBarHeight

        // the media is whichever is bigger.
        val mediaHeight = Math.max(layoutHelper.heightOf(videoView), layoutHelper.heightOf(previewImageView))

        // Align the 3 centers together.
        val collapsedHeight = layoutHelper.heightOf(titleTextView) + layoutHelper.heightOf(publisherAttributionView) + mediaHeight
        // Centres the block between the current top and the action bar edge. For example, with top
        // 0, an edge of 1000 and a block of 600, the centre is 500 and the block starts at 200.
        val centerPointY = top + (actionBarIntrinsicHeight - top) / 2
        top = centerPointY - collapsedHeight / 2

        layoutHelper.placeTop(previewImageView, top, paddingLeft, actualRight, Gravity.CENTER)
        // Video and preview share the same position, since only one of them is visible at a time.
        layoutHelper.placeTop(videoView, top, paddingLeft, actualRight, Gravity.CENTER)

        val actualBottom2 = top + mediaHeight
        // The spinner and the play button are centred over the media rectangle.
        layoutHelper.layoutCentered(progressBar, paddingLeft, top, actualRight, actualBottom2)
        layoutHelper.layoutCentered(playButton, paddingLeft, top, actualRight, actualBottom2)

        top = actualBottom2
        // The title's placement value moves top down, so the attribution is stacked directly
        // beneath the title.
        top += layoutHelper.placeTop(titleTextView, top, paddingLeft, actualRight, Gravity.START)
        layoutHelper.placeTop(publisherAttributionView, top, paddingLeft, actualRight, Gravity.START)
    }

    // Measures the title, video view and attribution view, and sizes them to fit
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val paddingWidth = paddingLeft + paddingRight     // left and right padding
        val paddingHeight = paddingTop + paddingBottom // top and bottom padding
        val maxWidth = widthSize - paddingWidth
        val maxHeight = heightSize - paddingHeight

        // Height budget starts at the carousel offset, so an offset leaves less room for the
        // media.
        val nextTop = position

        measureChildView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(playButton, widthMeasureSpec, heightMeasureSpec)

        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        val layoutHelper = CarouselItemBase
        var nextTop2 = nextTop + layoutHelper.heightOf(itemActionBar)

        // We may wish to constrain the height of this view based on video dimensions.
        val aspectRatio = if (item.width != 0 && item.height != 0) {
            item.width.toDouble() / item.height
        } else {
            16.0 / 9.0 // 1.777
        }
        val rawMediaHeight = (maxWidth / aspectRatio).toInt()
        var mediaWidth = maxWidth
        var mediaHeight = rawMediaHeight
        val remainingHeight = maxHeight - nextTop2
        // If the width-driven height overflows, height is clamped and width shrinks to keep the
        // ratio. For example, maxWidth 1000 at 16:9 gives 562; with 400 px remaining, the media
        // becomes 400 × 711.
        if (rawMediaHeight > remainingHeight) {
            mediaHeight = remainingHeight
            mediaWidth = (mediaHeight * aspectRatio).toInt()
        }
        // Measure the video and the preview image at the fitted size
        val fixedWidthMeasure = MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY)
        val fixedHeightMeasure = MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY)
        measureChildView(videoView, fixedWidthMeasure, fixedHeightMeasure)
        measureChildView(previewImageView, fixedWidthMeasure, fixedHeightMeasure)

        nextTop2 += mediaHeight

        // Show or hide the label and author depending on remaining space
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        // Title and attribution are measured only when the media leaves room below it.
        if (nextTop2 < maxHeight) {
            measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)

            nextTop2 += layoutHelper.heightOf(titleTextView)
            // The author line is dropped along with the title, since it cannot fit either.
            if (nextTop2 > maxHeight) {
                // If the title doesn't fit, no need to try and show the author
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)

                nextTop2 += layoutHelper.heightOf(publisherAttributionView)
                if (nextTop2 > maxHeight) {
                    // If the entire author block doesn't fit, don't show it
                    publisherAttributionView.visibility = GONE
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setCarouselPageActive(active: Boolean) {
        // The page-active flag always reaches the video view. Autoplay and play/pause follow only
        // when autoplay is allowed.
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    override fun getView(): CarouselVideoCard {
        return this
    }

    /**
     * This card reports itself as dismissable.
     */
    override fun isDismissable(): Boolean {
        return true
    }
}
