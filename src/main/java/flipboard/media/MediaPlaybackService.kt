/*
 * Plays audio through ExoPlayer, exposes it through a MediaSession, and shows a playback
 * notification that also keeps the service in the foreground. onCreate builds the player, session,
 * controller, session connector and notification manager in that order. The notification adapter
 * reads the title, text and artwork from the controller's current metadata. The notification
 * listener starts the foreground state on the first posted notification and stops the service when
 * the notification is cancelled. Browsing yields an empty root only to this app's own package and
 * offers no children, and onDestroy detaches and releases the parts in turn.
 */
package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import core.R
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.util.ImageManager
import mediasession.MediaSessionHandler
import observers.SimpleObserver
import extensions.applySchedulers
import utils.ViewUtils.resolveColor as getColorCompat
import util.pendingIntentFlags

class MediaPlaybackService : MediaBrowserServiceCompat() {
    /**
     * Nullable so that onDestroy can release the player and then clear the reference.
     */
    private var player: ExoPlayer? = null
    /**
     * These are set only in onCreate, and onDestroy reads mediaSession and
     * playerNotificationManager, so it must run after onCreate.
     */
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: PlayerNotificationManager

    /**
     * Only callers sharing this app's package name get a root; every other client gets null, which
     * refuses its connection.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return if (clientPackageName == packageName) BrowserRoot(EMPTY_ROOT_MEDIA_ID, null) else null
    }

    override fun onLoadChildren(
            parentMediaId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // Sends null instead of a list, so nothing is offered for browsing.
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)
        val player = SimpleExoPlayer.Builder(this).build().apply {
            val audioAttrs = AudioAttributes.Builder().setContentType(C.CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build()
            // Handle audio focus
            setAudioAttributes(audioAttrs, true)
            // ExoPlayer pauses on its own when the audio output becomes noisy, for example when
            // headphones are unplugged.
            setHandleAudioBecomingNoisy(true)
        }
        // The local non-null val feeds the builders below, while the field stays nullable for
        // onDestroy.
        this.player = player

        mediaSession = MediaSessionCompat(this, "FlipboardMediaSession").apply {
            // The launcher activity to execute when user selects the media notification
            val activityIntent = packageManager?.getLaunchIntentForPackage(packageName)
                    ?: LaunchActivity.newIntent(this@MediaPlaybackService, "media_notification")
            // getLaunchIntentForPackage may return null, in which case the LaunchActivity intent
            // tagged "media_notification" is wrapped instead.
            val pi = PendingIntent.getActivity(this@MediaPlaybackService, 0, activityIntent,
                    pendingIntentFlags(0, false))
            setSessionActivity(pi)
        }
        // Clients can connect to this browser service only after its session token is set.
        sessionToken = mediaSession.getSessionToken()
        // The controller wraps this same session, so the notification adapter below always reads
        // the session's live metadata and session activity.
        mediaController = MediaControllerCompat(this, mediaSession)
        // The connector keeps the session state in step with the player, and one
        // MediaSessionHandler serves as both the playback preparer and the queue navigator.
        MediaSessionConnector(mediaSession).apply {
            this.setPlayer(player)
            MediaSessionHandler(mediaSession, player).also {
                setPlaybackPreparer(it)
                setQueueNavigator(it)
            }
        }
        playerNotificationManager = PlayerNotificationManager.Builder(
                this@MediaPlaybackService,
                MEDIA_NOTIFICATION_ID,
                MEDIA_CHANNEL_ID,
                object: PlayerNotificationManager.MediaDescriptionAdapter {
                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        // Tapping the notification fires the session activity set above.
                        return mediaController.sessionActivity
                    }

                    override fun getCurrentContentText(player: Player): String {
                        // Falls back to an empty string while no metadata or subtitle is set.
                        return mediaController.metadata?.description?.subtitle?.toString() ?: ""
                    }

                    override fun getCurrentContentTitle(player: Player): CharSequence {
                        return mediaController.metadata?.description?.title ?: ""
                    }

                    // Returns null right away, so the notification first appears without artwork.
                    // When an icon URI exists, a 500 by 500 bitmap is fetched in the background
                    // and passed to the callback; with no URI, no artwork is shown.
                    override fun getCurrentLargeIcon(
                            player: Player,
                            callback: PlayerNotificationManager.BitmapCallback
                    ): Bitmap? {
                        val iconUri = mediaController.metadata?.description?.iconUri?.toString()
                        if (iconUri != null) {
                            // The bitmap is handed to the callback once loaded
                            applySchedulers(ImageManager.with(this@MediaPlaybackService)
                                    .load(iconUri)
                                    .fetchBitmap(500, 500))
                                    .doOnNext { bitmap -> callback.onBitmap(bitmap) }
                                    .subscribe(SimpleObserver())
                        }
                        return null
                    }
                }).apply {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Notification channels exist only from API 26. The channel is created once,
                    // at low importance, and is reused if it already exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val existingChannel = notificationManager.getNotificationChannel(MEDIA_CHANNEL_ID)
                        if (existingChannel == null) {
                            val name = getString(R.string.media_playback_channel_name)
                            val importance = NotificationManager.IMPORTANCE_LOW
                            val channel = NotificationChannel(MEDIA_CHANNEL_ID, name, importance)
                            notificationManager.createNotificationChannel(channel)
                        }
                    }
                    setNotificationListener(object: PlayerNotificationManager.NotificationListener {
                        // Ensures startForeground runs once per posting cycle. It runs on the
                        // first posted notification whatever the ongoing flag is.
                        private var isForegroundStarted = false
                        override fun onNotificationPosted(notificationId: Int,
                                                          notification: Notification,
                                                          ongoing: Boolean) {
                            if (!isForegroundStarted) {
                                isForegroundStarted = true
                                startForeground(notificationId, notification)
                            }
                        }

                        // Guarded by the same flag, so repeated cancellations are ignored. The
                        // first one removes the notification, leaves the foreground state and
                        // stops the service.
                        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                            if (isForegroundStarted) {
                                isForegroundStarted = false
                                stopForeground(true)
                                stopSelf()
                            }
                        }
                    })
                }.build()
        // Attached after build: the player drives the notification, and the session token links
        // its controls to the session; next and previous buttons are shown, and the chronometer is
        // hidden.
        playerNotificationManager.apply {
            setPlayer(player)
            setMediaSessionToken(mediaSession.getSessionToken())
            setSmallIcon(R.drawable.ic_media_notification)
            setColor(getColorCompat(this@MediaPlaybackService, R.color.media_notification_color))
            setUseChronometer(false)
            setUseNextAction(true); setUsePreviousAction(true)
        }
    }

    /**
     * Detaches the notification manager before the player is released so it stops observing a dead
     * player. The session and then the player are released, and super runs last.
     */
    override fun onDestroy() {
        playerNotificationManager.setPlayer(null)
        mediaSession.release()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        private const val MEDIA_CHANNEL_ID = "flipboard_media_playback"
        private const val MEDIA_NOTIFICATION_ID = 3

        // Root media ID for the MediaBrowserService
        private const val EMPTY_ROOT_MEDIA_ID = "empty_root"
    }
}
