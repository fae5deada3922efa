/*
 * Plays one video, optionally preceded by IMA ads, in a PlayerView and reports progress, play time
 * and rebuffering to a PrerollListener. The caller binds a URL and listener with bind(), may set
 * an ad tag, then calls start(). start() builds the ExoPlayer and media source once per session,
 * and stop() reports the session totals and releases the player. Between them, pausePlayback() and
 * startPlayback() toggle the active flag, save and restore the position, run a 400 ms progress
 * timer and manage audio focus. Player and ad listeners feed the shared timing fields, and clear()
 * resets the bound state for reuse.
 */
package flipboard.gui

import io.reactivex.disposables.Disposable

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.View

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView

import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.DeviceCapabilities

import java.util.concurrent.TimeUnit

import ai.StringRes

import ads.nativead.AdVideoHelper

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import com.google.android.exoplayer2.video.VideoSize

// Player value for an unknown time or duration
private const val TIME_UNSET = C.TIME_UNSET

/**
 * Views are supplied by the caller and only shown, hidden or attached here; the optional control
 * view doubles as a tap-to-resume overlay, and when muted is true the volume is set to zero and
 * audio focus is not requested.
 */
class PrerollVideoPlayer(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val controlView: View? = null,
    private val muted: Boolean = true,
    private val mirrorPlayerView: com.google.android.exoplayer2.ui.StyledPlayerView? = null
) {

    private val logger = Logger.create("video")

    /**
     * Created in initializePlayer() and nulled in releasePlayer(); it is read through safe calls,
     * so player operations outside a session do nothing.
     */
    private var exoPlayer: ExoPlayer? = null

    /** The player of the running session; null outside start() and stop(). */
    val player: ExoPlayer?
        get() = exoPlayer

    /**
     * Callbacks delivered for one bound video; onAdEvent has an empty default so implementers
     * without ads can skip it, while the others must be implemented.
     */
    interface PrerollListener {
        fun onSessionEnd(totalPlayTime: Long, rebufferCount: Int)
        fun onProgress(progress: Float, duration: Long)
        fun onBufferingComplete()
        fun onAdEvent(adEvent: AdEvent, contentPaused: Boolean) {}
        fun onPlaying(playing: Boolean)
    }

    private var videoUri: Uri? = null
    private var callbacks: PrerollListener? = null

    /**
     * started marks a session with a built player (set by start(), cleared by stop()); active
     * marks that playback was requested and not since paused, and makes startPlayback() and
     * pausePlayback() ignore repeat calls.
     */
    private var started: Boolean = false
    private var active: Boolean = false

    /**
     * Filled by the player's video-size callback; both stay 0 until the first size arrives, which
     * makes aspectRatio report 0.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Subscription to the progress ticks; it exists only while active and is disposed on pause.
     */
    private var progressTimer: Disposable? = null
    /**
     * The ad tag is read only when the media source is prepared, so it must be set before start()
     * to affect that session.
     */
    fun getAdTagUri(): Uri? {
        return adTagUri
    }
    
    fun setAdTagUri(adTagUri: Uri?) {
        this.adTagUri = adTagUri
    }
    
    fun getPrerollReason(): UsageEvent.PrerollReason? {
        return prerollReason
    }
    
    fun setPrerollReason(prerollReason: UsageEvent.PrerollReason?) {
        this.prerollReason = prerollReason
    }
    
    /**
     * True once any ad STARTED event has arrived; it stays true until clear() or
     * setAdActive(false), even after the ad finishes.
     */
    fun isAdActive(): Boolean {
        return adPlaying
    }
    
    fun setAdActive(adPlaying: Boolean) {
        this.adPlaying = adPlaying
    }
    
    private var adPlaying = false
    /**
     * contentPaused is true while IMA has paused content for an ad; it suppresses progress reports
     * and rebuffer counting.
     */
    private var contentPaused = false
    private var adTagUri: Uri? = null
    private var prerollReason: UsageEvent.PrerollReason? = null

    /**
     * Kept so releasePlayer() can detach and release the ads loader created for the session.
     */
    private var adsSession: com.google.android.exoplayer2.ext.ima.ImaAdsLoader? = null

    // Playback position to resume from
    var position: Long = TIME_UNSET
        private set
    
    fun updatePosition(position: Long) {
        // Unknown duration or less than half a second left: resume from the start
        val duration = exoPlayer?.duration ?: TIME_UNSET
        // For a 10000 ms video paused at 9700 ms, 300 ms remain, so the next start seeks to 0
        // instead of replaying the last fraction; with no player the duration is unset and the
        // position becomes 0.
        if (duration == TIME_UNSET || duration - position < 500) {
            this.position = 0
        } else {
            this.position = position
        }
    }
    
    val currentPosition: Long
        get() = exoPlayer?.currentPosition ?: TIME_UNSET

    val duration: Long
        get() = exoPlayer?.duration ?: TIME_UNSET

    /**
     * Width over height, so 1920 by 1080 gives about 1.78; 0 means no size is known yet.
     */
    val aspectRatio: Float
        get() = if (videoWidth > 0 && videoHeight > 0) (videoWidth * 1f) / videoHeight else 0f

    /**
     * playStartTime is the elapsedRealtime at which the current playing stretch began, 0 when none
     * is open; closed stretches add to totalPlayTime, and both counters reset in stop() and
     * clear().
     */
    private var playStartTime = 0L
    private var totalPlayTime = 0L
    private var rebufferCount = 0

    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Both overlays start hidden; tapping the control view resumes playback with the control view
     * fading out.
     */
    init {
        controlView?.setVisibility(View.GONE)
        loadingView.setVisibility(View.GONE)
        controlView?.setOnClickListener { onControlClick(it) }
    }

    private fun initializePlayer() {
        // Logs under the plain tag for the main logger, otherwise under the tag followed by this
        // logger's name; the hash code tells player instances apart.
        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] initialize player")
        // Builds only when no player exists, so repeat calls within a session keep the current
        // player and media.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(playerView.context).build().apply {
                addListener(playerListener)
                playerView.player = this
                mirrorPlayerView?.player = this
                if (muted) {
                    volume = 0f
                }
            }
            // Media can be set only once videoUri is known, so bind() has to run before start() or
            // the player stays without a source.
            prepareMediaSource()
        }
    }
    
    private fun prepareMediaSource() {
        val player = exoPlayer ?: return
        val videoUri = videoUri ?: return

        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] preparing media source: video URI = $videoUri, ad tag URI = $adTagUri")
        val context = playerView.context
        val dataSourceFactory = DefaultHttpDataSource.Factory().apply {
            setUserAgent(com.google.android.exoplayer2.util.Util.getUserAgent(context, context.getString(StringRes.application_name)))
            // Stored cookies are sent only for one host, joined into a single Cookie header; other
            // hosts get just the user agent.
            if (videoUri.host?.contains("media.example") == true) {
                DeviceCapabilities.getCookies()?.let { cookies ->
                    setDefaultRequestProperties(mapOf(
                        "Cookie" to cookies.joinToString("; ")))
                }
            }
        }
        // A path containing m3u8 is treated as HLS, with chunkless preparation so the player can
        // prepare from playlist data instead of downloading segments first; anything else loads as
        // a progressive file.
        val contentSource: com.google.android.exoplayer2.source.MediaSource = if (videoUri.path?.contains("m3u8") == true) {
            HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(
                com.google.android.exoplayer2.MediaItem.Builder().setUri(videoUri).setMimeType("application/x-mpegURL")
                    .build()
            )
        } else {
            com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                com.google.android.exoplayer2.MediaItem.Builder().setUri(videoUri).build())
        }

        // With an ad tag, the content is wrapped in an AdsMediaSource driven by an IMA loader, the
        // pair of video and ad tag URIs identifies the ads, and the player view hosts the ad
        // overlay; without one, the plain content source is set.
        adTagUri?.let { adTagUri ->
            val adsLoader = AdVideoHelper.createAdsLoader(context, adEventListener, adErrorListener)
            adsLoader.setPlayer(exoPlayer)
            player.setMediaSource(com.google.android.exoplayer2.source.ads.AdsMediaSource(
                contentSource, com.google.android.exoplayer2.upstream.DataSpec(adTagUri), Pair.create(videoUri, adTagUri),
                com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory), adsLoader, playerView))
            adsSession = adsLoader
        } ?: player.setMediaSource(contentSource)

        // Preparing begins loading at once, before playback is requested.
        player.prepare()
    }

    private fun releasePlayer() {
        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] release player")
        // The main view and the ads loader let go of the player before it is released.
        playerView.player = null
        adsSession?.setPlayer(null)
        adsSession?.release()
        adsSession = null
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * A repeat call while started skips setup and, since startPlayback() returns when active, only
     * resumes a paused player.
     */
    fun start() {
        if (!started) {
            initializePlayer()
        }
        startPlayback(autoHideControls = false)
        started = true
    }

    /**
     * Pauses, reports the accumulated play time and rebuffer count once, resets them and releases
     * the player; when not started it only pauses.
     */
    fun stop() {
        pausePlayback()
        if (started) {
            if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] session end, total play time: $totalPlayTime ms")
            callbacks?.onSessionEnd(totalPlayTime, rebufferCount)
            totalPlayTime = 0L
            rebufferCount = 0
            releasePlayer()
        }
        started = false
    }

    /**
     * pausePlayer false leaves the player itself untouched, which the end-of-playback path uses;
     * either way the control view is shown, the position is saved through updatePosition(), ticks
     * stop and audio focus is abandoned when not muted.
     */
    fun pausePlayback(pausePlayer: Boolean = true) {
        if (!active) return

        active = false
        controlView?.setVisibility(View.VISIBLE)
        updatePosition(currentPosition)
        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] pause video, current playback position: $position")
        if (pausePlayer) {
            exoPlayer?.pause()
        }
        progressTimer?.dispose()
        progressTimer = null
        if (!muted) {
            val audioManager = playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioFocusListener?.let { audioManager?.abandonAudioFocus(it) }
        }
    }

    /**
     * Seeks to the saved position before playing, so a resume continues where pausePlayback()
     * stopped and a finished video restarts at 0. With autoHideControls the control view fades out
     * and is then hidden; otherwise it is hidden at once.
     */
    private fun startPlayback(autoHideControls: Boolean) {
        if (active) return

        active = true
        if (autoHideControls && controlView != null) {
            controlView.animate().alpha(0f).withEndAction { hideControlView() }
        } else {
            controlView?.setVisibility(View.GONE)
        }
        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] start video at: $position")
        exoPlayer?.seekTo(position)
        exoPlayer?.play()

        // Ticks are delivered on the main thread, and onBackpressureDrop discards ticks that
        // arrive while the main thread is still busy instead of queueing them.
        progressTimer = io.reactivex.Flowable.interval(400, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe { updateProgress(it) }

        if (!muted) {
            playerView.context?.let { context ->
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Focus changes are not acted on
                audioFocusListener = AudioManager.OnAudioFocusChangeListener { }
                // Focus is requested for music playback with full gain; the listener is kept so
                // pausePlayback() can abandon the same request.
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    /**
     * Restores alpha after the fade so the view is opaque the next time it is shown.
     */
    private fun hideControlView() {
        controlView?.visibility = View.GONE
        controlView?.alpha = 1f
    }

    /**
     * Only records the URL and listener and shows the views; nothing loads until start().
     */
    fun bind(videoUrl: String, callbacks: PrerollListener) {
        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] bind: $videoUrl")
        playerView.setVisibility(View.VISIBLE)
        controlView?.setVisibility(View.VISIBLE)
        videoUri = Uri.parse(videoUrl)
        this.callbacks = callbacks
    }

    /**
     * Resets the bound state for reuse but does not release the player, which is stop()'s job.
     */
    fun clear() {
        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] clear")
        playerView.setVisibility(View.GONE)
        controlView?.setVisibility(View.GONE)
        loadingView.setVisibility(View.GONE)
        videoUri = null
        adTagUri = null
        prerollReason = null
        callbacks = null
        playStartTime = 0
        totalPlayTime = 0
        rebufferCount = 0
        updatePosition(TIME_UNSET)
        adPlaying = false
    }

    /**
     * Progress is not reported while an ad has the content paused, and an unset duration is
     * negative, so the check below skips it.
     */
    private fun updateProgress(tick: Long?) {
        if (contentPaused) return

        val duration = duration
        if (duration <= 0) return

        // At 3000 ms into a 12000 ms video, progress is 25; values outside 0 to 100 are dropped.
        val progress = (currentPosition * 100f) / duration
        if (progress in 0.0f..100.0f) {
            callbacks?.onProgress(progress, duration)
        }
    }

    private fun onControlClick(view: View) {
        startPlayback(autoHideControls = true)
    }

    private val playerListener = object : com.google.android.exoplayer2.Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }

        // Timing covers only content: while an ad has the content paused no stretch is opened, and
        // any stop closes the open stretch into totalPlayTime before the listener hears the new
        // state.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!contentPaused) {
                    // A play start after 500 ms is counted in rebufferCount.
                    if (currentPosition > 500) {
                        rebufferCount++
                    }
                    playStartTime = SystemClock.elapsedRealtime()
                }
            } else {
                if (playStartTime != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
                }
                playStartTime = 0L
            }
            callbacks?.onPlaying(isPlaying)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // buffering
                2 -> loadingView.setVisibility(View.VISIBLE)
                // ended
                4 -> {
                    if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${this@PrerollVideoPlayer.hashCode()}] playback ended")
                    callbacks?.onProgress(100.0f, duration)
                    // Progress is pinned to 100 at the end. Without a mirror view, pausePlayback()
                    // shows the controls for a replay, and the player itself is paused only when
                    // there is no control view.
                    if (mirrorPlayerView == null) pausePlayback(pausePlayer = controlView == null)
                }
                // ready
                3 -> loadingView.setVisibility(View.GONE)
            }
            // Checked on every state change, so onBufferingComplete can fire more than once per
            // video.
            exoPlayer?.let { player ->
                if (player.bufferedPercentage == 100) {
                    if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${this@PrerollVideoPlayer.hashCode()}] buffering complete")
                    callbacks?.onBufferingComplete()
                }
            }
        }
    }

    /**
     * adPlaying latches true on the first STARTED event. A content pause closes the open play-time
     * stretch so ad time is not counted, and a content resume opens a new one; the listener then
     * receives the event with the updated paused flag.
     */
    private val adEventListener = AdEvent.AdEventListener { adEvent ->
        adPlaying = adPlaying || adEvent.getType() === AdEvent.AdEventType.STARTED
        if (adEvent.getType() === AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            contentPaused = true
            if (playStartTime != 0L) {
                totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
            }
            playStartTime = 0L
        } else if (adEvent.getType() === AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            contentPaused = false
            playStartTime = SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEvent(adEvent, contentPaused)
    }

    /**
     * An ad error only records ad_load_error as the preroll reason and logs it; playback is left
     * to the player.
     */
    private val adErrorListener = AdErrorEvent.AdErrorListener { adError ->
        prerollReason = UsageEvent.PrerollReason.ad_load_error
        if (logger.isEnabled) Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] IMA ad error event: ${adError.getError()}")
    }
}
