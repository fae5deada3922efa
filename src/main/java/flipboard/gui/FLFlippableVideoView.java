/*
 * Plays one video URL at a time through an ExoPlayer that renders into a TextureView, and turns
 * the player's callbacks into PlaybackState values published on a BehaviorSubject. setVideoUrl
 * releases any old player; if play was requested or auto play is on, prepare then builds a new one
 * with the remembered loop and mute options. The first READY callback marks the player prepared
 * and starts playback when asked. While playing, the tick runnable on the main looper reports
 * progress every 250 ms and reschedules itself. Watched time is summed from playingSince
 * stretches, and applyTransform rescales the texture after each layout, surface or option change.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A video player for cards in flipping and scrolling feeds: an ExoPlayer drawing into a
 * TextureView. It plays only while its page is active (a page flipped away pauses it), can start by
 * itself (auto play), loop, and play muted. Its states are published on
 * {@link #getVideoStateObservable()}; while playing it reports the percentage played to the
 * duration callback, and 100 when the video ends.
 */
public class FLFlippableVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * Preparing covers buffering before the first READY, and Prepared is that first READY.
     * Buffering and Buffered mark later stalls and their end. Stopped is the end of the video, and
     * Idle follows a release.
     */
    public enum PlaybackState {
        Idle, Preparing, Prepared, Playing, Paused, Buffering, Buffered, Stopped, Error
    }

    /** One change of the player's state. */
    public static final class VideoStateMessage {
        private final PlaybackState state;
        private final String url;

        public VideoStateMessage(PlaybackState state, String url) {
            this.state = state;
            this.url = url;
        }

        public PlaybackState getState() {
            return state;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The period of progress reports: four per second while playing.
     */
    private static final long TICK_MS = 250;

    private final TextureView textureView;
    /**
     * A BehaviorSubject, so a new subscriber at once receives the latest state.
     */
    private final BehaviorSubject<VideoStateMessage> states = BehaviorSubject.create();
    /**
     * Tick runs on the main thread, the same thread the view calls the player from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until prepare and again after release; each prepare makes a new instance.
     */
    private ExoPlayer player;
    private String videoUrl;
    /**
     * Becomes true on the current player's first STATE_READY. Play, seeks and position reads do
     * nothing or return 0 until then.
     */
    private boolean prepared;
    /**
     * Remembers a play() made before the player was ready, so the first READY starts playback.
     * Pause and the end of the video clear it.
     */
    private boolean playRequested;
    private boolean autoPlay;
    private boolean pageActive = true;
    private boolean loopEnabled;
    /**
     * New players start silent until setMuted(false) is called.
     */
    private boolean muted = true;
    private boolean cropToFit;
    private int videoWidth;
    private int videoHeight;
    private int scaledHeight;
    private int loopCount;
    /**
     * Milliseconds of finished play stretches. playingSince holds the elapsedRealtime start of the
     * current stretch, or 0 when none is running.
     */
    private long watchedMillis;
    private long playingSince;
    private Function1<? super Integer, Unit> durationCallback;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private PlaybackState state = PlaybackState.Idle;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The loop stops by itself once playback is no longer wanted, because it only reposts
            // while playWhenReady holds.
            if (player != null && prepared && player.getPlayWhenReady()) {
                long duration = player.getDuration();
                if (duration > 0 && durationCallback != null) {
                    // The percentage is capped at 99 so only the end or a loop reports 100, e.g.
                    // 30,000 ms of 60,000 reports 50.
                    durationCallback.invoke((int) Math.min(99, player.getCurrentPosition() * 100 / duration));
                }
                if (bufferingListener != null) {
                    // The player is not a MediaPlayer, so the listener gets null for it and
                    // ExoPlayer's buffered percentage.
                    bufferingListener.onBufferingUpdate(null, player.getBufferedPercentage());
                }
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        // Surface callbacks rerun applyTransform once the texture exists or changes size.
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        // hide() keeps callers from pushing states into the subject.
        return states.hide();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every call publishes, including a repeat of the current state.
        states.onNext(new VideoStateMessage(newState, videoUrl));
    }

    // ---- source and options -------------------------------------------------------------------------

    /** Plays [url] from now on; the same URL again changes nothing. */
    public void setVideoUrl(String url) {
        // A null-safe comparison: the same URL keeps the current player and its counters.
        if (url == null ? videoUrl == null : url.equals(videoUrl)) {
            return;
        }
        // The old player is released first, which also closes its watched stretch before the
        // counters are zeroed below.
        release();
        videoUrl = url;
        loopCount = 0;
        watchedMillis = 0;
        // Without a play request or auto play, the player is only built on a later play() or
        // setAutoPlay(true).
        if (url != null && (playRequested || autoPlay)) {
            prepare();
        }
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /** The video's own size, for the aspect ratio before it has loaded. */
    public void setVideoSize(int width, int height) {
        // Only a real change triggers a new layout, where onMeasure applies the ratio.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    /** Fills the view and crops the video (true) or shows all of it (false). */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        applyTransform();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /** Whether the video starts by itself once loaded, while its page is active. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // With no player yet, one is prepared and the READY callback starts it; a player that is
        // ready but idle plays now. Turning auto play off does not stop playback.
        if (autoPlay && pageActive && player == null && videoUrl != null) {
            prepare();
        } else if (autoPlay && pageActive && prepared && !isPlaying()) {
            play();
        }
    }

    /** Auto play without sound: the video starts muted. */
    public void setAutoPlayWithoutSound(boolean withoutSound) {
        // Only the volume changes; autoPlay itself is left as it was.
        setMuted(withoutSound);
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        if (player != null) {
            // REPEAT_MODE_ONE replays the item, and each replay reaches onPositionDiscontinuity as
            // an automatic transition. The flag is also applied to any later player in prepare.
            player.setRepeatMode(loopEnabled ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }

    public void setLooping(boolean looping) {
        setLoopEnabled(looping);
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) {
            // Volume is 0 when muted and full (1) otherwise.
            player.setVolume(muted ? 0f : 1f);
        }
    }

    /** A page flipped or scrolled away is inactive: the video pauses and does not auto play. */
    public void setPageActive(boolean active) {
        pageActive = active;
        if (!active) {
            pause();
        } else if (autoPlay && prepared) {
            play();
        }
    }

    /**
     * Receives 0 to 99 while playing, and 100 at the end or on each loop.
     */
    public void setDurationCallback(Function1<? super Integer, Unit> callback) {
        durationCallback = callback;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    // ---- playback ------------------------------------------------------------------------------------

    public void play() {
        playRequested = true;
        // The request is stored first so that the player prepared here, or one from a later
        // setVideoUrl, starts on READY.
        if (player == null) {
            if (videoUrl != null) {
                prepare();
            }
            return;
        }
        // A player that is not yet prepared is left to the READY callback.
        if (prepared && !player.isPlaying()) {
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                // A video that has ended starts again from the beginning.
                player.seekTo(0);
            }
            player.play();
            playingSince = SystemClock.elapsedRealtime();
            setState(PlaybackState.Playing);
            // The old post is removed before posting again, so only one tick loop ever runs.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    public void startPlayback() {
        play();
    }

    public void pause() {
        // The request is cleared even when nothing is playing, so a later READY does not start
        // playback.
        playRequested = false;
        // Checking playWhenReady avoids publishing Paused twice.
        if (player != null && prepared && player.getPlayWhenReady()) {
            player.pause();
            countWatchedTime();
            handler.removeCallbacks(tick);
            setState(PlaybackState.Paused);
        }
    }

    public void pausePlayback() {
        pause();
    }

    public boolean isPlaying() {
        // playWhenReady stays true while buffering mid-play, so this reports playing then too.
        return player != null && prepared && player.getPlayWhenReady();
    }

    public void seekToPosition(int positionMs) {
        if (player != null && prepared) {
            player.seekTo(positionMs);
        }
    }

    /** Length of the video in milliseconds, 0 until it has loaded. */
    public int getDuration() {
        // ExoPlayer reports an unknown duration as a negative constant, which is clamped to 0
        // here.
        return player != null && prepared ? (int) Math.max(0, player.getDuration()) : 0;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? (int) player.getCurrentPosition() : 0;
    }

    /** Times the video started over since the last reset. */
    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    /** Seconds the video has played since it was set. */
    public long getTotalWatchedTime() {
        long total = watchedMillis;
        // The running stretch is added without closing it, and integer division drops the rest:
        // 65,400 ms plus 2,000 running gives 67.
        if (isPlaying() && playingSince > 0) {
            total += SystemClock.elapsedRealtime() - playingSince;
        }
        return total / 1000;
    }

    /** Height of the picture as shown, which is less than the view's when the video is fitted. */
    public int getScaledHeight() {
        return scaledHeight;
    }

    private void countWatchedTime() {
        // Once a stretch is closed, playingSince is 0, so repeated calls add nothing.
        if (playingSince > 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playingSince;
            playingSince = 0;
        }
    }

    private void prepare() {
        // Every caller reaches this point with no player, so no old instance is overwritten.
        ExoPlayer exoPlayer = new ExoPlayer.Builder(getContext()).build();
        player = exoPlayer;
        prepared = false;
        exoPlayer.setVideoTextureView(textureView);
        // Options set before a player existed are applied to each new one here.
        exoPlayer.setRepeatMode(loopEnabled ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        exoPlayer.setVolume(muted ? 0f : 1f);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Callbacks from a player that has since been released or replaced are ignored.
                if (exoPlayer != player) {
                    return;
                }
                if (playbackState == Player.STATE_BUFFERING) {
                    // Buffering before the first READY still counts as Preparing.
                    setState(prepared ? PlaybackState.Buffering : PlaybackState.Preparing);
                } else if (playbackState == Player.STATE_READY) {
                    if (!prepared) {
                        prepared = true;
                        setState(PlaybackState.Prepared);
                        // The video size may only be known now, so the picture is rescaled.
                        applyTransform();
                        // Playback starts here if play() came early or auto play is on for an
                        // active page.
                        if (playRequested || (autoPlay && pageActive)) {
                            play();
                        }
                    } else {
                        setState(PlaybackState.Buffered);
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    if (durationCallback != null) {
                        durationCallback.invoke(100);
                    }
                    countWatchedTime();
                    handler.removeCallbacks(tick);
                    // The request is cleared at the end; a later play() seeks back to 0 first.
                    playRequested = false;
                    setState(PlaybackState.Stopped);
                }
            }

            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                // Only automatic transitions count, so a seek by the user is not taken as a loop.
                if (exoPlayer == player && reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    loopCount++;
                    if (durationCallback != null) {
                        durationCallback.invoke(100);
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // Zero sizes are ignored; a real size goes through setVideoSize, which asks for a
                // new layout.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    setVideoSize(videoSize.width, videoSize.height);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                if (exoPlayer != player) {
                    return;
                }
                // The stretch is closed and ticks are stopped before Error is published.
                countWatchedTime();
                handler.removeCallbacks(tick);
                setState(PlaybackState.Error);
            }
        });
        exoPlayer.setMediaItem(MediaItem.fromUri(videoUrl));
        // Preparing is published before loading starts; the listener then moves the state on.
        setState(PlaybackState.Preparing);
        exoPlayer.prepare();
    }

    private void release() {
        // Ticks are stopped and the watched stretch closed even when there is no player.
        handler.removeCallbacks(tick);
        countWatchedTime();
        if (player != null) {
            ExoPlayer old = player;
            // The field is cleared before release, so late callbacks from the old player fail the
            // check in the listener.
            player = null;
            prepared = false;
            old.release();
            setState(PlaybackState.Idle);
        }
    }

    // ---- surface and layout --------------------------------------------------------------------------

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
        applyTransform();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
        applyTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The video ratio is used only when the width is fixed and the height is open. E.g. width
        // 1080 with a 1920x1080 video gives 607; the long math avoids int overflow.
        if (videoWidth > 0 && videoHeight > 0
                && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) ((long) width * videoHeight / videoWidth);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // Under AT_MOST, the parent's limit caps the height.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The texture's size is only known after layout, so the scale is recomputed here.
        applyTransform();
    }

    /** Scales the picture into the view: cropped to fill it, or fitted inside it. */
    private void applyTransform() {
        // TextureView stretches the picture to the view, so the matrix rescales it relative to
        // that stretch.
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        // Until both sizes are known, the full view height is reported.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            scaledHeight = viewHeight;
            return;
        }
        float scaleX = (float) viewWidth / videoWidth;
        float scaleY = (float) viewHeight / videoHeight;
        // For a 1080x1080 view and a 1920x1080 video, fitting uses scale 0.5625 (shown 1080x607.5,
        // scaledHeight 608), and cropping uses 1 (shown 1920x1080, scaledHeight 1080).
        float scale = cropToFit ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        float shownWidth = videoWidth * scale;
        float shownHeight = videoHeight * scale;
        Matrix matrix = new Matrix();
        // The scale is about the centre, so both crop and fit stay centred.
        matrix.setScale(shownWidth / viewWidth, shownHeight / viewHeight, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
        scaledHeight = Math.round(Math.min(shownHeight, viewHeight));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching releases the player and closes the watched stretch before the view leaves the
        // window.
        release();
        super.onDetachedFromWindow();
    }
}
