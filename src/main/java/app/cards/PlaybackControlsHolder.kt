/*
 * Drives one play/pause icon and an optional duration label for the item most recently passed to
 * bind. Audio items get a tappable icon that reports to the ActionHandler. They also get live icon
 * updates from the app cache's playback-state listener, which is added on attach and removed on
 * detach. Video items show the icon and their duration; any other item hides the icon. hide clears
 * both views.
 */
package app.cards

import ads.nativead.ActionHandler
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import res.DrawableRes
import res.IdRes
import utils.ViewUtils

/**
 * Shared holder for the play/pause button and duration text of audio and video items.
 *
 * Listens to playback-state updates for audio items while attached, and provides [hide]
 * for card types that should not show playback controls.
 */
class PlaybackControlsHolder(
    itemView: View,
    private val actionHandler: ActionHandler,
) {
    private val playPauseIcon: ImageView = itemView.findViewById(IdRes.playback_play_pause_icon)
    private val durationText: TextView? = itemView.findViewById(IdRes.playback_duration)

    private var currentItem: ValidItem<FeedItem>? = null
    private var isListeningToPlayback = false

    init {
        // The listener is added only if the bound item is audio when the view attaches. The
        // isListeningToPlayback flag ensures detach removes only a listener that was actually
        // added.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (currentItem is AudioItem<*>) {
                    FlipboardManager.instance.appCache.addPlaybackStateListener(::onPlaybackStateChanged)
                    isListeningToPlayback = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (isListeningToPlayback) {
                    FlipboardManager.instance.appCache.removePlaybackStateListener(::onPlaybackStateChanged)
                    isListeningToPlayback = false
                }
            }
        })
    }

    /**
     * This handler is installed only for audio items, so the cast always holds when it runs.
     */
    private fun onPlayPauseClicked(item: ValidItem<FeedItem>?) {
        @Suppress("UNCHECKED_CAST")
        actionHandler.onPlayPauseTapped(item as AudioItem<FeedItem>)
    }

    /**
     * Every update sets the icon. If item "a" is bound and the update is ("a", true), it shows
     * pause; an update for any other id, or with isPlaying false, shows play.
     */
    private fun onPlaybackStateChanged(itemId: String, isPlaying: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val item = currentItem as? AudioItem<FeedItem> ?: return
        val isThisPlaying = item.id == itemId
        playPauseIcon.setImageResource(
            if (isThisPlaying && isPlaying) DrawableRes.ic_pause else DrawableRes.ic_play
        )
    }

    fun bind(item: ValidItem<FeedItem>?) {
        currentItem = item
        // bind resets the icon to play; it changes only when a later state update arrives.
        playPauseIcon.setImageResource(DrawableRes.ic_play)
        playPauseIcon.visibility = if (item is AudioItem<*> || item is VideoItem<*>) View.VISIBLE else View.GONE
        val isAudio = item is AudioItem<*>
        if (isAudio) {
            playPauseIcon.setOnClickListener { onPlayPauseClicked(item) }
        } else {
            playPauseIcon.setOnClickListener(null)
            playPauseIcon.isClickable = false
        }
        // The duration is treated as a count of seconds and formatted as elapsed time; non-video
        // items pass null.
        val duration = (item as? VideoItem<*>)?.duration?.let {
            DateUtils.formatElapsedTime(it.toLong())
        }
        // The duration label may be missing from the layout, so it is updated only when present.
        if (durationText != null) {
            ViewUtils.setTextOrGone(durationText, duration)
        }
    }

    fun hide() {
        playPauseIcon.visibility = View.GONE
        durationText?.visibility = View.GONE
    }
}
