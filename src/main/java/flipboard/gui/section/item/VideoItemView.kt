/*
 * Shows a looping feed video as a carousel page, with a play button and a progress spinner driven
 * by the player's state messages, optional overlay customizations, and ad tracking. bindItem
 * clears overlays from the previous bind, configures the player, subscribes to state changes and
 * registers a duration callback. setCarouselPageActive plays or pauses as the page gains or loses
 * selection, and reports loop and watch-time metrics when it pauses. Playback ticks also report
 * metrics while the view is visible. When DeviceCapabilities.canAutoPlay is false, the URL is set
 * and playback starts only from a tap on the play button.
 */
package flipboard.gui.section.item

import ads.AdManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import cards.CardView
import events.EditionChangedEvent
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.PlaybackState as VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.ViewBindings
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.DeviceCapabilities
import java.util.ArrayList
import res.IdRes
import res.LayoutRes
import ads.nativead.logNonFatal
import ads.nativead.VideoEventHelper
import vast.VastUtil

class VideoItemView(context: Context) : FrameLayout(context),
    CarouselPage,
    ItemView, VideoEventHelper.VideoEventListener,
    CardView {
    /**
     * Assigned in bindItem. Every metric and tracking call reads it, so none may run before the
     * first bind.
     */
    private lateinit var feedItem: FeedItem
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, IdRes.video_item_video_view)
    private val videoFrame: FrameLayout by ViewBindings.bindView(this, IdRes.video_item_video_frame)
    val progressBar: ProgressBar by ViewBindings.bindView(this, IdRes.video_item_progress_bar)
    val playButton: View by ViewBindings.bindView(this, IdRes.video_item_play_button)
    /**
     * Receives this view as its listener, which is how onPlaybackTick gets called.
     */
    private val videoStateHelper = VideoEventHelper(this)

    /**
     * Holds the most recent overlay so that carousel selection can be forwarded to it.
     */
    private var overlayView: OverlayItemView? = null
    /**
     * Every overlay added to videoFrame is recorded here so the next bindItem can remove it.
     */
    private val overlayViews = ArrayList<View>()

    /** status of flags used by VAST */
    private val flags = booleanArrayOf(false, false, false, false, false)

    init {
        // The layout is inflated before the play button listener is attached.
        LayoutInflater.from(context).inflate(LayoutRes.video_item_view, this)
        playButton.setOnClickListener(::onPlayButtonClick)
    }

    /**
     * Setting the URL here covers devices where bindItem skipped it because autoplay is
     * unavailable.
     */
    private fun onPlayButtonClick(view: View) {
        playButton.visibility = GONE
        videoView.setVideoUrl(getItem().customizerVideoUrl)
        videoView.play()
    }

    /**
     * The loop count is reported plus one, so a loopCount of 2 reports 3, and then it is reset so
     * the next report starts from zero.
     */
    private fun reportVideoMetrics() {
        feedItem.metricValues?.loops?.let { loops ->
            AdTracker.trackVideoEvent(loops, (videoView.loopCount + 1).toLong(), feedItem.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        feedItem.metricValues?.playback_duration?.let { playbackDuration ->
            val totalWatchedTime = videoView.totalWatchedTime
            // Watch time is reported only above 1, and unlike the loop count it is not reset here.
            if (totalWatchedTime > 1)
                AdTracker.trackVideoEvent(playbackDuration, totalWatchedTime, feedItem.flintAd, false, null, false)
        }
    }

    private fun onVideoFrameClick(item: FeedItem, view: View) {
        // Reports a click on the video frame using the item's click value and tracking URLs.
        AdTracker.trackClick(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
    }

    private fun reportDuration(duration: Int) {
        val feedItem: FeedItem = feedItem
        // VAST data is parsed from the item on each call. The same flags array is passed every
        // time, so its contents carry over between duration reports.
        AdManager.trackAd(duration = duration, metricValues = feedItem.metricValues,
            vast = VastUtil.parse(feedItem.vast), flags = flags, isPageActive = false, includeFlips = false)
    }

    override fun isDismissable() = true

    /**
     * The offset is ignored, and the method always reports success.
     */
    override fun setOffset(offset: Int) = true

    override fun onPlaybackTick(duration: Long) {
        // Metrics are reported on a tick only while this view is visible.
        if (visibility == VISIBLE) {
            reportVideoMetrics()
        }
    }

    override fun setAutoPlayEnabled(autoPlayEnabled: Boolean) : Boolean {
        // The autoplay flag doubles as the helper's visibility, and it is returned unchanged.
        videoStateHelper.setVisible(autoPlayEnabled)
        return autoPlayEnabled
    }

    override fun getItem() : FeedItem {
        return feedItem
    }

    override fun bindItem(prevSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        // Removes the previous bind's overlays so they do not stack when the view is reused.
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()
        // Without autoplay the URL stays unset until the play button is tapped.
        if (DeviceCapabilities.canAutoPlay()) {
            videoView.setVideoUrl(feedItem.customizerVideoUrl)
        }
        videoView.isLoopEnabled = true
        // Autoplay without sound defaults to true when the item has no render hints.
        videoView.setAutoPlayWithoutSound(feedItem.itemRenderHints?.autoplayWithoutSound ?: true)
        if (feedItem.videoInfo != null) {
            // Click tracking is attached only for items with video info; otherwise the frame is
            // made non-clickable.
            videoFrame.setOnClickListener { view: View -> onVideoFrameClick(feedItem, view) }
        } else {
            videoFrame.isClickable = false
        }
        // A new subscription is made on each bindItem call.
        videoView.videoStateObservable
            .subscribe(object : EditionChangedEvent<VideoStateMessage>() {
                override fun onEvent(videoStateMessage: VideoStateMessage) {
                    when (videoStateMessage.state) {
                        VideoState.Prepared, VideoState.Paused -> {
                            progressBar.visibility = View.GONE
                            playButton.visibility = View.VISIBLE
                        }
                        VideoState.Preparing, VideoState.Buffering -> {
                            // The spinner is shown only while the play button is hidden, so the
                            // two never appear together.
                            if (playButton.visibility != View.VISIBLE) {
                                progressBar.visibility = View.VISIBLE
                            }
                        }
                        VideoState.Playing, VideoState.Stopped, VideoState.Buffered -> progressBar.visibility = View.GONE
                        // A playback error is logged as non-fatal, and the controls are left as
                        // they are.
                        VideoState.Error -> logNonFatal(IllegalStateException("Error playing video"))
                        else -> {}
                    }
                }
            })
        videoView.setDurationCallback { duration: Int -> reportDuration(duration) }

        // items can be customized with "overlay" customizations
        feedItem.overlayCustomizations?.let { customs ->
            if (!customs.isEmpty()) {
                // An overlay is created only for a non-empty customization list. It is bound with
                // the same item and then added to the frame.
                val view = OverlayItemView(context)
                view.setIndex(0)
                view.bindItem(prevSection, section, feedItem)
                videoFrame.addView(view)
                overlayViews.add(view)
                overlayView = view
            }
        }
    }

    override fun setCarouselPageActive(isSelectedPageInCarousel: Boolean) {
        val autoPlay = DeviceCapabilities.canAutoPlay()
        videoView.setPageActive(isSelectedPageInCarousel)
        videoView.setAutoPlay(autoPlay)
        // With autoplay, the play button stays hidden and selection directly plays or pauses the
        // video.
        if (autoPlay) {
            playButton.visibility = View.GONE
            if (isSelectedPageInCarousel) {
                videoView.play()
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        } else {
            if (isSelectedPageInCarousel) {
                // Without autoplay, selecting the page only offers the play button and does not
                // start playback.
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        }
        // Carousel selection is forwarded to the overlay, if there is one.
        overlayView?.setCarouselPageActive(isSelectedPageInCarousel)
    }

    /**
     * Action listeners are ignored for video items.
     */
    override fun setActionListener(actionId: Int, onClickListener: View.OnClickListener) {}

    override fun getView() = this

    /**
     * Recycling takes no action; overlays are cleared only on the next bindItem.
     */
    override fun recycle() {}
}
