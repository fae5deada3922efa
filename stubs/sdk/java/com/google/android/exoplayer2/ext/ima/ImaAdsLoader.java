/*
 * Stand-in for ExoPlayer's IMA extension (com.google.android.exoplayer:extension-ima). It drives
 * the IMA SDK, whose ads come only from Google's ad servers, so it works with the IMA stand-in:
 * it plays the pre-roll that StandInIma serves for the ad tag before the content, or the content
 * alone when there is none, and reports the IMA events and errors as the extension does.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StandInIma;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.json.JSONObject;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
    private final ImaSdkSettings settings;
    private final AdEvent.AdEventListener adEventListener;
    private final AdErrorEvent.AdErrorListener adErrorListener;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player current = player;
            if (isPlaying && current != null && current.isPlayingAd() && ad != null && !adStarted) {
                adStarted = true;
                StandInIma.impressions.add(ad.optString("id"));
                fire(AdEvent.AdEventType.STARTED);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (oldPosition.adGroupIndex != C.INDEX_UNSET && newPosition.adGroupIndex == C.INDEX_UNSET) {
                onAdEnded(reason == Player.DISCONTINUITY_REASON_SKIP);
            }
        }
    };

    private Player player;
    private EventListener eventListener;
    private AdViewProvider adViewProvider;
    private AdPlaybackState adPlaybackState;
    private JSONObject ad;
    private boolean adStarted;

    private ImaAdsLoader(Builder builder) {
        settings = builder.settings;
        adEventListener = builder.adEventListener;
        adErrorListener = builder.adErrorListener;
    }

    public ImaSdkSettings getImaSdkSettings() {
        return settings;
    }

    @Override
    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(playerListener);
        this.player = player;
        if (player != null) player.addListener(playerListener);
    }

    @Override
    public void release() {
        setPlayer(null);
        stopListening();
        ad = null;
        adPlaybackState = null;
    }

    /**
     * Content types are ignored in this stub. The extension keeps them so that it can tell the IMA
     * SDK which media types it may choose.
     */
    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        this.eventListener = eventListener;
        this.adViewProvider = adViewProvider;
        if (adPlaybackState != null) {
            eventListener.onAdPlaybackState(adPlaybackState);
            return;
        }
        // Instead of requesting the ad tag from an ad server, the stub takes at most one pre-roll
        // for the tag's URL from StandInIma. The schedule therefore holds a single ad group at
        // position 0 with one ad, so mid-rolls and multi-ad pods never occur here.
        ad = StandInIma.take(adTagDataSpec.uri.toString());
        if (ad == null) {
            adPlaybackState = new AdPlaybackState(adsId);
            eventListener.onAdPlaybackState(adPlaybackState);
            error(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "The VAST response document is empty.");
            return;
        }
        AdPlaybackState state = new AdPlaybackState(adsId, 0L)
                .withAdCount(0, 1)
                .withAvailableAdUri(0, 0, Uri.parse(ad.optString("media")));
        long durationMs = ad.optLong("durationMs", 0L);
        if (durationMs > 0) state = state.withAdDurationsUs(new long[][]{{durationMs * 1000L}});
        adPlaybackState = state;
        eventListener.onAdPlaybackState(adPlaybackState);
        fire(AdEvent.AdEventType.LOADED);
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        ViewGroup adViewGroup = adViewProvider.getAdViewGroup();
        // A tap anywhere on the ad view group counts as a click and replaces any click listener
        // already set there. The stub opens no click-through page; it only records the click and
        // fires CLICKED.
        if (adViewGroup != null) adViewGroup.setOnClickListener(v -> onAdClicked());
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        stopListening();
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        if (adPlaybackState == null) return;
        adPlaybackState = adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup);
        if (eventListener != null) eventListener.onAdPlaybackState(adPlaybackState);
        error(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "The ad media could not be played: " + exception.getMessage());
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
    }

    private void onAdClicked() {
        Player current = player;
        if (ad == null || current == null || !current.isPlayingAd()) return;
        StandInIma.clicks.add(ad.optString("id"));
        fire(AdEvent.AdEventType.CLICKED);
        if (eventListener != null) eventListener.onAdClicked();
    }

    private void onAdEnded(boolean skipped) {
        if (adPlaybackState == null || ad == null) return;
        adPlaybackState = skipped ? adPlaybackState.withSkippedAd(0, 0) : adPlaybackState.withPlayedAd(0, 0);
        if (eventListener != null) eventListener.onAdPlaybackState(adPlaybackState);
        fire(skipped ? AdEvent.AdEventType.SKIPPED : AdEvent.AdEventType.COMPLETED);
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        stopListening();
    }

    private void stopListening() {
        if (adViewProvider != null && adViewProvider.getAdViewGroup() != null) {
            adViewProvider.getAdViewGroup().setOnClickListener(null);
        }
        adViewProvider = null;
        eventListener = null;
    }

    private void fire(AdEvent.AdEventType type) {
        if (adEventListener != null) adEventListener.onAdEvent(StandInIma.event(type));
    }

    private void error(AdError.AdErrorType type, AdError.AdErrorCode code, String message) {
        if (adErrorListener != null) adErrorListener.onAdError(StandInIma.errorEvent(new AdError(type, code, message)));
    }

    public static final class Builder {
        private ImaSdkSettings settings;
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;

        /**
         * The context is ignored in this stub, while the extension keeps it to create its IMA
         * objects.
         */
        public Builder(Context context) {
        }

        public Builder setImaSdkSettings(ImaSdkSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener listener) {
            adEventListener = listener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            adErrorListener = listener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }
}
