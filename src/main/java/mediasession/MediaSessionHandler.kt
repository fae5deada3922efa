/*
 * Connects an ExoPlayer to a media session. As the PlaybackPreparer, it turns prepare requests
 * from controllers into a single MediaItem built from a URI and extras. As the
 * TimelineQueueNavigator, it describes each player item for the session queue. getMediaDescription
 * reads back the metadata that onPrepareFromUri sets, so both must use the same fields.
 */
package mediasession

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

/**
 * Prepares the background player from the URIs that browser clients ask to play (extras "title",
 * "artist", "art", "section_id") and publishes the player's items as the session queue, so the
 * session metadata and the notification show what is playing.
 */
class MediaSessionHandler(session: MediaSessionCompat, private val player: ExoPlayer) :
    TimelineQueueNavigator(session), MediaSessionConnector.PlaybackPreparer {

    /**
     * The connector advertises only these prepare actions; search is not among them.
     */
    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE or PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun onPrepare(playWhenReady: Boolean) {
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    /**
     * Replaces whatever the player held with this one item.
     */
    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        val metadata = MediaMetadata.Builder()
            .setTitle(extras?.getString(EXTRA_TITLE))
            .setArtist(extras?.getString(EXTRA_ARTIST))
            .setArtworkUri(extras?.getString(EXTRA_ART)?.let { Uri.parse(it) })
            .setExtras(extras)
            .build()
        // The media ID is the URI string, which lets onPrepareFromMediaId parse it back into a
        // URI.
        val item = MediaItem.Builder().setUri(uri).setMediaId(uri.toString()).setMediaMetadata(metadata).build()
        player.setMediaItem(item)
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    /**
     * A media ID is treated as a URI string and prepared the same way.
     */
    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) =
        onPrepareFromUri(Uri.parse(mediaId), playWhenReady, extras)

    /**
     * Search requests are ignored.
     */
    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    /**
     * Returning false tells the connector that no custom command is handled.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean = false

    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
        // The window index selects the player item, and its stored metadata becomes the queue
        // entry's title, subtitle and icon.
        val item = player.getMediaItemAt(windowIndex)
        val metadata = item.mediaMetadata
        return MediaDescriptionCompat.Builder()
            .setMediaId(item.mediaId)
            .setTitle(metadata.title)
            .setSubtitle(metadata.artist)
            .setIconUri(metadata.artworkUri)
            .setMediaUri(item.localConfiguration?.uri)
            .build()
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_ARTIST = "artist"
        const val EXTRA_ART = "art"
    }
}
