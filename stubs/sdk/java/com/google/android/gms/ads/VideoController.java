/*
 * Stand-in for the Google Mobile Ads / Ad Manager SDK (com.google.android.gms:play-services-ads).
 * The real SDK takes its ads only from Google's ad servers, which cannot be reached here, so this
 * stand-in serves the ads that a run or test hands to StandInAds, reports no fill otherwise, and
 * records requests, impressions and clicks.
 */
package com.google.android.gms.ads;

/**
 * Controls the video of a served native ad. There is no video stream here, so the stand-in keeps
 * the playback state (playing, paused, ended, muted) and reports each change to the callbacks.
 */
public final class VideoController {
    public static final int PLAYBACK_STATE_UNKNOWN = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_ENDED = 3;

    private final boolean customControlsEnabled;
    private boolean muted;
    private boolean started;
    private int playbackState = PLAYBACK_STATE_UNKNOWN;
    private VideoLifecycleCallbacks callbacks;

    VideoController(boolean customControlsEnabled, boolean muted) {
        this.customControlsEnabled = customControlsEnabled;
        this.muted = muted;
    }

    public boolean isCustomControlsEnabled() {
        return customControlsEnabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void mute(boolean mute) {
        if (muted == mute) return;
        muted = mute;
        if (callbacks != null) callbacks.onVideoMute(mute);
    }

    public void play() {
        if (playbackState == PLAYBACK_STATE_PLAYING) return;
        playbackState = PLAYBACK_STATE_PLAYING;
        if (callbacks == null) return;
        if (!started) {
            started = true;
            callbacks.onVideoStart();
        }
        callbacks.onVideoPlay();
    }

    public void pause() {
        if (playbackState != PLAYBACK_STATE_PLAYING) return;
        playbackState = PLAYBACK_STATE_PAUSED;
        if (callbacks != null) callbacks.onVideoPause();
    }

    /** Ends playback; a later play() starts the video again. */
    public void stop() {
        if (playbackState == PLAYBACK_STATE_ENDED) return;
        playbackState = PLAYBACK_STATE_ENDED;
        started = false;
        if (callbacks != null) callbacks.onVideoEnd();
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() {
        return callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }

        public void onVideoMute(boolean muted) {
        }
    }
}
