/*
 * Shows one video ad inside a carousel, either as a VAST ad (the feed item carries a VAST
 * document) or as a standard promoted video, and reports its viewability and ad metrics. bindItem
 * must run first: it stores the item, decides the ad kind, applies colours and text, and creates
 * the OMID session. onMeasure then picks the media file, decides vertical or horizontal, resolves
 * the video URL, wires click listeners and sizes the video frame, and onLayout places the label,
 * frame and text or footer. onSessionStart and onPlaybackTick bracket each viewing session: the
 * first starts tracking and subscribes to ad events, the second reports metrics and ends the
 * subscription. Playback states from the video view drive the spinner, the play button and the
 * fallback poster image.
 */
package flipboard.gui.section.item

import res.R

import io.reactivex.disposables.Disposable

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import app.feed.ui.AdActions

import ads.nativead.VideoIntents
import ads.nativead.VideoEventHelper
import ads.nativead.logNonFatal
import extensions.bindTo
import extensions.findActivity as requireActivity

import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.CarouselItemBase
import flipboard.gui.bindView
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

import extensions.ColorUtils
import utils.ViewUtils.resolveColor as getThemeColor
import extensions.setTextOrGone

import cards.CardView

import events.EditionChangedEvent

import verification.OmidSession
import vast.VastUtil

/**
 * VideoAdItemView is a view for displaying flipboard ad
 * Depending on where it is displayed, it may have different appearance.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        CarouselItemBase(context, attrs, defStyle), ItemView, CardView, FlipmagDetailView.CurrentPageAware, VideoEventHelper.VideoEventListener {

    private val promotedLabel: FLTextView by bindView(R.id.promoted_label)
    private val videoFrame: FrameLayout by bindView(R.id.video_texture_view_frame)
    private val videoText: LinearLayout by bindView(R.id.video_texts)
    private val playButton: ImageView by bindView(R.id.video_play_button)
    private val videoView: FLFlippableVideoView by bindView(R.id.video_texture_view_flippable)
    private val progressBar: ProgressBar by bindView(R.id.video_progress_bar)
    private val fallbackImage: FLMediaView by bindView(R.id.video_fallback_image)
    val title: FLTextView by bindView(R.id.video_title)
    val description: FLTextView by bindView(R.id.video_description)
    private val callToActionView: FLTextView by bindView(R.id.video_cta)

    /**
     * Views used for VAST ads: filled in bindContent's VAST branch, recoloured by applyVastColors,
     * and shown or hidden by showFallbackImage and updatePlaybackViews.
     */
    private val vastCallToActionButton: TextView by bindView(R.id.vast_cta)
    private val vastLabel: TextView by bindView(R.id.promoted_vast_label)
    private val captionTextView: TextView by bindView(R.id.promoted_vast_caption)
    private val vastFooterLayout: View by bindView(R.id.vast_footer)

    /**
     * Given this view as its VideoEventListener; setAutoPlayEnabled forwards the visibility state
     * to it.
     */
    private val autoPlayController: VideoEventHelper = VideoEventHelper(this)

    /**
     * Registered on the video view in bindItem; it marks the OMID session as buffered only once
     * the player reports 100 percent, and lower values are ignored.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            viewabilityTracker?.setBuffered(true)
        }
    }

    var feedItem: FeedItem? = null
    var section: Section? = null
    /**
     * Copied from the item in bindItem; its metric values feed loop, playback duration and
     * progress tracking.
     */
    private var videoInfo: Ad.VideoInfo? = null
    /**
     * Set in bindItem from the presence of a VAST document, and read by almost every method to
     * choose layout, click handling and tracking.
     */
    private var isVastAd: Boolean = false
    private var blend: Boolean = false
    /**
     * Recomputed in onMeasure only when the measured size changes.
     */
    private var isVertical: Boolean = false
    /**
     * Gate for setAutoPlayEnabled; setIsCurrentPage only stores it, so it takes effect on the next
     * setAutoPlayEnabled call.
     */
    private var isCurrentPage = true

    /**
     * Last state computed by setAutoPlayEnabled.
     */
    private var playbackEnabled: Boolean = false

    /**
     * Resolved in onMeasure; while null the fallback image is shown, no frame click listener is
     * set and onAttachedToWindow skips the network subscription.
     */
    private var videoUrl: String? = null
    private var videoDisposable: Disposable? = null

    /**
     * Null when the flint ad has no vendor verification scripts; every tracker call uses ?. so
     * tracking is then skipped.
     */
    private var viewabilityTracker: OmidSession? = null

    override fun getItem(): FeedItem? {
        return feedItem
    }

    /**
     * Loads the poster's medium image into the fallback view and hides the video and spinner. Used
     * when onMeasure resolves no URL, and on a playback error when a poster exists.
     */
    private fun showFallbackImage() {
        ImageManager.createRequestBuilder(context)
                .fallbackUrl(feedItem?.getPosterImage()?.getMediumURL())
                .into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /**
     * Same control toggling as showFallbackImage but leaves the video visible; run for Paused,
     * Playing and Stopped to clear the spinner shown during Preparing.
     */
    private fun updatePlaybackViews() {
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Whole-item click for VAST ads with a URL. It pauses inline playback and opens the full
     * player at a resume position. Example: duration 30000 and position 29700 leave 300 ms, under
     * 500, so the clip counts as finished and seekPosition becomes -1 (start over); position 10000
     * gives 10000; duration 0 gives -1.
     */
    private fun onPlayClick(v: View) {
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
            Toast.makeText(context, R.string.ad_play_unavailable, Toast.LENGTH_SHORT).show()
        } else {
            videoView.pausePlayback()
            val duration = videoView.duration
            val finished = duration - videoView.currentPosition < 500
            seekPosition = if (duration > 0 && !finished) videoView.currentPosition else -1
            // When the result has extras, they replace firedImpressions and seekPosition; a
            // missing seek key reads as 0, which onVideoStateChanged ignores because it only seeks
            // when the position is above 0.
            VideoIntents.startInlineAdVideo(requireActivity(), this, feedItem, videoUrl, videoInfo?.metric_values, isVertical, seekPosition, firedImpressions, section) { intent: Intent? ->
                val b = intent?.extras
                if (b != null) {
                    b.getBooleanArray("video_fired_imp")?.also { firedImpressions = it }
                    seekPosition = b.getInt("vast_seek_to")
                }
            }
            AdActions.trackVideoClick(feedItem?.adMetricValues, feedItem?.flintAd,
                    viewabilityTracker, VastUtil.getTrackingEvents(feedItem?.getVAST()), false)
        }
    }

    /**
     * Updates text color for Vast ad to look consistent with carousel item.
     */
    private fun applyVastColors() {
        // Only the blended horizontal layout changes colours; otherwise the inflated defaults
        // stay. Called from onMeasure after a size change.
        if (blend && !isVertical) {
            vastCallToActionButton.setTextColor(getThemeColor(context, R.attr.brand))
            vastCallToActionButton.setBackgroundResource(R.drawable.card_background_invert)
            vastLabel.setTextColor(getThemeColor(context, R.attr.brand))
            captionTextView.setTextColor(getThemeColor(context, R.attr.article_external_title))
        }
    }

    /**
     * VAST ads with a URL open the full player on any item click, report progress from duration
     * callbacks and replay inline from the play button. All other cases, including a VAST ad
     * without a URL, open the click URL from the item or its text, and the frame opens the video
     * only when a URL exists. Called on every size change, so listeners are replaced each time.
     */
    private fun setupClickListeners() {
        if (isVastAd && videoUrl != null) {
            setOnClickListener { onPlayClick(it) }
            videoView.setDurationCallback { onDurationUpdate(it) }
            playButton.setOnClickListener { onPlayButtonClick(it) }
        } else {
            if (videoUrl != null) {
                videoFrame.setOnClickListener { onVideoFrameClick(it) }
            }
            val listener = View.OnClickListener { onClickAd(it) }
            setOnClickListener(listener)
            videoText.setOnClickListener(listener)
        }
    }

    /**
     * Does nothing without an item. VAST ads turn looping off and get their own CTA click; both
     * kinds take the CTA text from cta_text, falling back to callToActionText.
     */
    private fun bindContent() {
        val item = feedItem
        if (item != null) {
            if (isVastAd) {
                videoView.setLooping(false)
                vastLabel.setTextOrGone(item.getReason()?.getText())
                captionTextView.setTextOrGone(item.getCaption())
                vastCallToActionButton.setTextOrGone(item.getCta_text() ?: item.callToActionText)
                vastCallToActionButton.setOnClickListener { onVastClick(it) }
            } else {
                title.text = item.title
                description.text = item.description
                callToActionView.setTextOrGone(feedItem?.getCta_text() ?: feedItem?.callToActionText)
            }
        }
    }

    /**
     * Blended horizontal cards take theme colours and the blend typeface. Otherwise the item's own
     * colours are parsed, falling back to the theme title colour and black. It also runs from
     * onFinishInflate before any item is bound, where those fallbacks apply.
     */
    private fun applyColors() {
        val textColor: Int
        val backgroundColor: Int
        if (blend && !isVertical) {
            textColor = getThemeColor(context, R.attr.article_external_title)
            backgroundColor = getThemeColor(context, R.attr.card_background)
            title.typeface = FlipboardManager.instance.blendTitleTypeface
        } else {
            textColor = feedItem?.getTextColor()?.let { ColorUtils.parseColor(it) }
                    ?: getThemeColor(context, R.attr.article_external_title)
            backgroundColor = feedItem?.getBackgroundColor()?.let { ColorUtils.parseColor(it) } ?: Color.BLACK
            title.typeface = FlipboardManager.instance.titleTypeface
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * Skipped for VAST ads. Picks small or default dimensions, uses the subtext size as horizontal
     * padding, and measures the text block with an UNSPECIFIED height so onMeasure can read its
     * natural height.
     */
    private fun applyTextSizes(minimised: Boolean, carouselWidth: Int, carouselHeight: Int) {
        if (!isVastAd) {
            val r = resources
            val headlineSizeDefault: Int
            val contentSizeDefault: Int
            val subtextSizeDefault: Int
            val textPadding: Int
            if (minimised) {
                headlineSizeDefault = r.getDimensionPixelSize(R.dimen.carousel_item_headline_size_small)
                contentSizeDefault = r.getDimensionPixelSize(R.dimen.carousel_item_content_size_small)
                subtextSizeDefault = r.getDimensionPixelSize(R.dimen.carousel_item_subtext_size_small)
                textPadding = r.getDimensionPixelSize(R.dimen.carousel_item_text_padding_small)
            } else {
                headlineSizeDefault = r.getDimensionPixelSize(R.dimen.carousel_item_headline_size_default)
                contentSizeDefault = r.getDimensionPixelSize(R.dimen.carousel_item_content_size_default)
                subtextSizeDefault = r.getDimensionPixelSize(R.dimen.carousel_item_subtext_size_default)
                textPadding = r.getDimensionPixelSize(R.dimen.carousel_item_text_padding_default)
            }
            title.setTextSizeSP(0, headlineSizeDefault);
            description.setTextSizeSP(0, contentSizeDefault)
            callToActionView.setTextSizeSP(0, contentSizeDefault)
            videoText.setPadding(subtextSizeDefault, textPadding, subtextSizeDefault, textPadding)
            measureChildView(videoText, carouselWidth, MeasureSpec.makeMeasureSpec(carouselHeight, MeasureSpec.UNSPECIFIED))
        }
    }

    /**
     * Prefers the VAST media file URI and falls back to the poster's video URL; null when both are
     * missing.
     */
    private fun resolveVideoUrl(file: MediaFile?): String? {
        return file?.getUri() ?: feedItem?.getPosterImage()?.getVideoURL()
    }

    /**
     * With a media file and no blend, the video counts as vertical if it is taller than wide or
     * its aspect is within 0.2 of the slot's. Example: 1920x1080 gives 0.5625; a 400x240 slot
     * gives 0.6, difference 0.0375, so vertical; a 400x600 slot gives 1.5, so horizontal. With a
     * file and blend it is horizontal; without a file the videoInfo flag decides.
     */
    private fun isVerticalVideo(file: MediaFile?, width: Int, height: Int): Boolean {
        if (file != null) {
            if (!blend) {
                val ratio = file.getHeight().toFloat() / file.getWidth()
                return ratio > 1 || abs(height.toFloat() / width - ratio) < 0.2f
            }
        } else if (videoInfo?.vertical == true) {
            return true
        }
        return false
    }

    /**
     * Creates a session only when verification scripts exist. VAST ads are observed through the
     * video view, standard ads through the whole item. Runs from bindItem and, for standard ads,
     * again after each playback tick.
     */
    fun setupViewability() {
        getItem()?.flintAd?.vendor_verification_scripts?.also {
            viewabilityTracker = OmidSession.create(if (isVastAd) videoView else this, context, it)
        }
    }

    /**
     * Enables or disables auto play; it stays disabled while this is not the current page.
     *
     * @param enable if video should be playing, or if it should be paused
     * @return the auto play enabled state
     */
    override fun setAutoPlayEnabled(enable: Boolean): Boolean {
        val newState = enable && isCurrentPage
        autoPlayController.setVisible(newState)
        if (playbackEnabled != newState) {
            playbackEnabled = newState
        }
        return newState;
    }

    /**
     * Ends a viewing session. Loop metrics are sent only while the video is visible, as loopCount
     * + 1 (two counted loops report 3), then the count is reset for the next tick.
     */
    override fun onPlaybackTick(startTimeMillis: Long) {
        val videoAdMetrics = videoInfo?.metric_values
        videoAdMetrics?.loops?.also {
            if (videoView.visibility == View.VISIBLE) {
                AdTracker.trackMetricValue(videoInfo?.metric_values?.loops, videoView.loopCount + 1L,
                        getItem()?.flintAd, false, null, false)
                videoView.resetLoopCount()
            }
        }
        // VAST ads also report total watched time, but only once it exceeds 1.
        if (isVastAd) {
            videoInfo?.metric_values?.let { videoAdData ->
                videoAdData.playback_duration?.also {
                    val totalAdWatchedTime = videoView.totalWatchedTime
                    if (totalAdWatchedTime > 1) {
                        AdTracker.trackMetricValue(it, totalAdWatchedTime, getItem()?.flintAd, false, null, false)
                    }
                }
            }
        }
        feedItem?.adMetricValues?.also { itemMetricValues ->
            itemMetricValues.viewed?.also {
                // A count of 0 is sent as null.
                val adsViewedCount = impressionCount.get().takeIf { it != 0 }
                AdTracker.trackViewed(it, startTimeMillis, null, adsViewedCount, false)
            }
        }
        // Ends the ad-event subscription opened in onSessionStart.
        videoDisposable?.dispose()
        videoDisposable = null

        // Standard ads finish their OMID session here and build a new one for the next session;
        // VAST sessions finish in onDetachedFromWindow instead.
        if (!isVastAd) {
            viewabilityTracker?.finish()
            setupViewability()
        }
    }

    /**
     * Shared with the progress tracking in onDurationUpdate and the full player, and replaced by
     * the array the player hands back.
     */
    private var firedImpressions: BooleanArray = BooleanArray(5)

    /**
     * -1 means no pending seek; a value above 0 is applied and cleared on the next Prepared state.
     */
    private var seekPosition = -1

    /**
     * Counts events from AdTracker.adEvents that carry this item's flint ad, between
     * onSessionStart and onPlaybackTick.
     */
    private val impressionCount = AtomicInteger(0)

    /**
     * isVastAd is set before applyColors, bindContent and setupViewability because all three
     * branch on it. The VAST footer starts INVISIBLE and becomes visible only through
     * updatePlaybackViews or showFallbackImage.
     */
    override fun bindItem(section: Section?, sect: Section, item: FeedItem) {
        this.section = sect
        this.feedItem = item
        videoInfo = item.videoInfo
        isVastAd = this.feedItem?.getVAST() != null
        applyColors()
        if (isVastAd) {
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // Check if we have a promotion label; if not, use the generic one.
            val sponsorLabel = item.getReason()?.getText()
            if (sponsorLabel != null) {
                promotedLabel.text = sponsorLabel
            } else {
                promotedLabel.text = context.getString(R.string.carousel_item_promoted)
            }
        }
        bindContent()
        setupViewability()
        videoView.setOnBufferingUpdateListener(bufferingListener)
        tag = item
    }

    /**
     * Pairs with onPlaybackTick, which disposes the subscription opened here. Only standard ads
     * record the OMID impression at session start, and the impression count restarts at zero.
     */
    override fun onSessionStart() {
        viewabilityTracker?.start()

        if (!isVastAd) {
            viewabilityTracker?.recordImpression()
        }

        impressionCount.set(0)
        videoDisposable = AdTracker.adEvents.doOnNext { onAdChanged(it) }
                .subscribe()
    }

    /**
     * Restarts playback whenever the network manager reports NetworkAvailable, provided a URL was
     * already resolved at attach time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            FlipboardManager.instance.networkManager.networkEvents()
                    .filter { it is NetworkAvailable }
                    .bindTo(this)
                    .subscribe { videoView.startPlayback() }
        }
    }

    /**
     * Only VAST sessions end on detach; standard sessions end in onPlaybackTick.
     */
    override fun onDetachedFromWindow() {
        if (isVastAd) {
            viewabilityTracker?.finish()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Colours are applied before any item exists, so the theme title colour and a black background
     * are used until bindItem. The video state stream drives onVideoStateChanged for the view's
     * lifetime.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        applyColors()
        callToActionView.paintFlags = callToActionView.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG

        videoView.getVideoStateObservable().doOnNext { onVideoStateChanged(it) }.subscribe(EditionChangedEvent())
    }

    /**
     * paddingRight here is the inner right edge (width minus padding), not the padding amount.
     * There are four arrangements: vertical or horizontal, each for VAST or standard ads.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val paddingLeft = this.paddingLeft
        val paddingRight = width - this.paddingRight
        val height = bottom - top
        if (isVastAd) {
            if (isVertical) {
                // Vertical VAST: the video fills the item from the top and the footer sits at the
                // bottom over it.
                CarouselItemBase.placeBottom(vastFooterLayout, height - paddingBottom, paddingLeft, paddingRight, Gravity.CENTER_VERTICAL)
                CarouselItemBase.placeTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                if (blend) {
                    val realPadding = resources.getDimensionPixelSize(R.dimen.vast_default_padding)
                    val topPadding = resources.getDimensionPixelSize(R.dimen.vast_video_padding)
                    setPadding(realPadding, topPadding, realPadding, topPadding)
                    vastFooterLayout.setPadding(0, realPadding, 0, 0)
                    // Label, video and footer are stacked and centred as one block. Each
                    // placeTop result advances the next top. Example: height 1000, block 700,
                    // label 50 gives an inset of 125.
                    val block = videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                    val total = promotedLabel.visibility.takeIf { it == View.GONE }?.let { block }
                            ?: (block + promotedLabel.measuredHeight)
                    val scrollInset = (height - total) / 2
                    var blockTop = scrollInset + CarouselItemBase.placeTop(promotedLabel, scrollInset, 0, width, Gravity.CENTER_VERTICAL)
                    blockTop += CarouselItemBase.placeTop(videoFrame, blockTop, 0, width, Gravity.CENTER)
                    CarouselItemBase.placeTop(vastFooterLayout, blockTop, 0, width, Gravity.CENTER)
                } else {
                    // Horizontal non-blend VAST: video and footer are centred together, and the
                    // footer is pulled up by half the gap between measured and scaled video height
                    // so it meets the visible picture. Example: height 1000, video 600, footer 100
                    // gives inset 150; scaled height 400 gives correction 100, so the footer top
                    // is 650.
                    val scrollInset = (height - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                    CarouselItemBase.placeTop(videoFrame, scrollInset, 0, width, Gravity.CENTER)
                    val tempHeightCorrection = (videoView.measuredHeight - videoView.scaledHeight) / 2
                    val footerTop = scrollInset + videoView.measuredHeight - tempHeightCorrection
                    CarouselItemBase.placeTop(vastFooterLayout, footerTop, 0, width, Gravity.CENTER)
                }
            }
        } else {
            // Standard.
            CarouselItemBase.placeTop(promotedLabel, 0, paddingLeft, paddingRight, 0)
            if (isVertical) {
                // Vertical.
                // Video spans across whole carousel item
                CarouselItemBase.placeBottom(videoText, height - resources.getDimensionPixelSize(R.dimen.vast_video_text_padding_bottom),
                        paddingLeft, paddingRight, Gravity.CENTER_VERTICAL)
                CarouselItemBase.placeTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                // Horizontal.
                val textTop = CarouselItemBase.heightOf(promotedLabel) + CarouselItemBase.heightOf(videoFrame)
                CarouselItemBase.placeTop(videoText, textTop, paddingLeft, paddingRight, Gravity.CENTER_VERTICAL)
                CarouselItemBase.placeTop(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
            }
        }
    }

    /**
     * Setup that depends on size (vertical check, URL, crop mode, listeners, VAST colours) runs
     * only when the size differs from the last measured one. Cropping applies to vertical VAST
     * videos and to horizontal standard ones.
     */
    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val mediaFiles = feedItem?.getVAST()?.getAd()?.getCreatives()?.firstOrNull()?.getLinear()?.getMediaFiles()
        val video = VastUtil.pickMediaFile(mediaFiles)
        if (width != measuredWidth || height != measuredHeight) {
            isVertical = isVerticalVideo(video, width, height)
            videoUrl = resolveVideoUrl(video)
            videoView.setCropToFit(if (isVastAd) isVertical else !isVertical)
            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, R.color.media_overlay)
            }
            videoUrl?.also {
                videoView.setVideoUrl(it)
            } ?: run {
                logNonFatal(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }
            setupClickListeners()
            applyVastColors()
        }
        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        var availableHeight = height - vastFooterLayout.measuredHeight
        if (isVastAd) {
            // A VAST label is kept, showing the item title, only if (available - label) * 1.6
            // exceeds the height. Example: height 1000, footer 100, label 50 gives 850 * 1.6 =
            // 1360 > 1000, so it shows; height 300, footer 150, label 50 gives 160, so it is
            // hidden.
            val showTitle = (availableHeight - promotedLabel.measuredHeight) * 1.6 > height && feedItem?.title != null
            if (!showTitle) {
                promotedLabel.visibility = View.GONE
            } else {
                promotedLabel.text = feedItem?.title
            }
        }
        if (promotedLabel.visibility != View.GONE) {
            availableHeight -= promotedLabel.measuredHeight
        }
        // The default frame width is 0.8 of the available height. Standard horizontal example:
        // available 500 gives 400; a 600-wide item is minimised to a 400x400 frame, while a
        // 350-wide item gets 350x350.
        var renderWidth = (availableHeight * 0.8).toInt()
        val renderHeight: Int
        var minimised = false
        if (isVertical) {
            // Vertical video uses the full size of the carousel item
            renderWidth = width
            renderHeight = height
        } else if (blend) {
            renderWidth = width
            renderHeight = availableHeight
        } else if (!isVastAd) {
            // Too wide for the available height: use a smaller square frame and small text
            if (width > renderWidth) {
                minimised = true
            }
            if (!minimised) {
                renderWidth = width
            }
            renderHeight = renderWidth
        } else {
            // Horizontal non-blend VAST: height follows the media aspect, capped by the space
            // left. Example: 1280x720 at width 800 gives 450, reduced to 400 if only 400 is
            // available. Without a media file the ratio is 1.
            val widthRatio = if (video == null) 1.0f else video.getWidth().toFloat() / video.getHeight()
            renderHeight = Math.min((width / widthRatio).toInt(), availableHeight)
            renderWidth = width
        }
        applyTextSizes(minimised, widthMeasureSpec, availableHeight)
        val videoWidthMeasureSpec = MeasureSpec.makeMeasureSpec(renderWidth, MeasureSpec.EXACTLY)
        // If label, text and frame overflow the height, the text is re-measured small and the
        // frame gets the available height minus the text height. Example: height 800, label 50,
        // text 200, frame 600 gives 850, so the frame is shrunk.
        val videoHeightMeasureSpec = if (!isVertical && height <= videoText.measuredHeight + renderHeight + promotedLabel.measuredHeight) {
            applyTextSizes(true, widthMeasureSpec, availableHeight)
            MeasureSpec.makeMeasureSpec(availableHeight - videoText.measuredHeight, MeasureSpec.EXACTLY)
        } else {
            MeasureSpec.makeMeasureSpec(renderHeight, MeasureSpec.EXACTLY)
        }
        measureChildView(videoFrame, videoWidthMeasureSpec, videoHeightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        this.isCurrentPage = isCurrentPage
    }

    override fun setActionListener(actionId: Int, listener: View.OnClickListener) {

    }

    /**
     * Ad cards cannot be dismissed and do not react to offsets or extra action listeners.
     */
    override fun isDismissable(): Boolean {
        return false
    }

    override fun setOffset(count: Int): Boolean {
        return false
    }

    /**
     * Colours update at once; the vertical check and VAST colours read blend only on the next
     * measure with a changed size.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyColors()
    }

    override fun getView(): VideoAdItemView {
        return this
    }

    private fun onAdChanged(ad: Ad?) {
        // Identity comparison, so only the exact Ad instance bound to this item is counted.
        if (ad === feedItem?.flintAd) {
            impressionCount.incrementAndGet()
        }
    }

    /**
     * Forwards each progress step with the fired flags; at 100 percent the play button is shown
     * again through runOnUiThread so the clip can be replayed.
     */
    private fun onDurationUpdate(percentComplete: Int) {
        AdActions.trackVideoProgress(feedItem, percentComplete, videoInfo?.metric_values, viewabilityTracker,
                videoView.duration.toFloat(), context, VastUtil.getTrackingEvents(feedItem?.getVAST()), firedImpressions,
                false, false)
        if (percentComplete == 100) {
            FlipboardManager.instance.runOnUiThread {
                playButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Inline replay for VAST ads; the button comes back at 100 percent progress.
     */
    private fun onPlayButtonClick(view: View) {
        playButton.visibility = View.GONE
        videoView.startPlayback()
    }

    /**
     * Standard ads open the full video only when videoInfo exists, but the click is tracked either
     * way.
     */
    private fun onVideoFrameClick(view: View) {
        videoInfo?.let { info -> VideoIntents.startAdVideo(context, info, section) }
        AdActions.trackVideoClick(feedItem?.adMetricValues, feedItem?.flintAd, isAutoPlay = false)
    }

    /**
     * VAST CTA: saves the current position (or -1 before the duration is known) so playback can
     * resume on return, then tracks the click with the VAST click URLs and opens the click-through
     * URL.
     */
    private fun onVastClick(view: View) {
        seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
        AdTracker.trackClick(feedItem?.clickValue,
                VastUtil.getClickTrackingUrls(feedItem?.getVAST()),
                feedItem?.flintAd, false)
        AdTracker.openClickUrl(requireActivity(), section, feedItem?.flintAd, VastUtil.getClickThroughUrl(feedItem?.getVAST()))
    }

    /**
     * Prepared applies a pending seek once. Error swaps in the poster only when one exists;
     * otherwise the view is left as it was. Other states are ignored.
     */
    private fun onVideoStateChanged(stateMessage: FLFlippableVideoView.VideoStateMessage) {
        when (stateMessage.state) {
            FLFlippableVideoView.PlaybackState.Prepared -> {
                if (seekPosition > 0) {
                    videoView.seekToPosition(seekPosition)
                    seekPosition = -1
                }
            }
            FLFlippableVideoView.PlaybackState.Preparing -> {
                progressBar.visibility = View.VISIBLE
            }
            FLFlippableVideoView.PlaybackState.Paused, FLFlippableVideoView.PlaybackState.Playing,
            FLFlippableVideoView.PlaybackState.Stopped -> {
                updatePlaybackViews()
            }
            FLFlippableVideoView.PlaybackState.Error -> {
                logNonFatal(IllegalStateException("Error playing video"));
                if (feedItem?.getPosterImage() != null) {
                    showFallbackImage()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Standard ads track clicks with the item's own click values and open its source URL.
     */
    private fun onClickAd(view: View) {
        AdTracker.trackClick(feedItem?.clickValue,
                feedItem?.clickTrackingUrls,
                feedItem?.flintAd, false)
        AdTracker.openClickUrl(requireActivity(), section, feedItem?.flintAd, feedItem?.sourceURL)
    }

}
