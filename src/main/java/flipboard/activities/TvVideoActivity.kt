/*
 * Plays the intent's video URL in an ExoPlayer view sized to 16:9 of the screen width. When the
 * intent names one of the user's sections, that section's video list fills the space below. If the
 * section also holds the playing item and an ad tag can be built for it, the player view is
 * swapped for one that plays a pre-roll ad before the video. The playback position is saved across
 * recreation; a restore with a position skips the ad and seeks there. Enter and exit usage events
 * are sent only when the intent's native player flag is set.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import ads.nativead.AdVideoHelper
import app.feedui.SectionVideoList
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.StyledPlayerView
import flipboard.gui.PrerollVideoPlayer
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * The app's own player for video files (ExoPlayer), with the "more videos" list of the section
 * below it: the playing item's details and the section's next playable videos.
 */
class TvVideoActivity : FlipboardActivity() {
    /**
     * Holds the player in use: the one built in onCreate, or the pre-roll player's own. It is null
     * before creation and after destroy.
     */
    var player: ExoPlayer? = null
        private set
    var videoList: SectionVideoList? = null
        private set
    /**
     * Creation time in ms; the exit event's time spent is measured from it, and 0 means onCreate
     * returned early.
     */
    private var startedAt = 0L

    override val pageName: String
        get() = "native_video"

    override fun onCreate(savedInstanceState: Bundle?) {
        setToolbarHidden(true)
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        // Also leaves when the activity is already finishing after super.onCreate.
        if (url == null || isFinishing) {
            finish()
            return
        }
        val playerView = StyledPlayerView(this).apply { setBackgroundColor(Color.BLACK) }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val width = resources.displayMetrics.widthPixels
        // The height is 9/16 of the width: 1080 px wide gives 607 px, by integer division.
        column.addView(playerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16))

        val user = FlipboardManager.instance.user
        val section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { user.getSection(it) }
        if (section != null) {
            val parent = intent.getStringExtra(EXTRA_PARENT_SECTION_ID)?.let { user.sectionById(it) }
            val current = intent.getStringExtra(EXTRA_ITEM_ID)?.let { section.findItemById(it) }
            val list = SectionVideoList(this, section, parent, intent.getStringExtra(EXTRA_NAV_FROM) ?: "video", current)
            // A height of 0 with weight 1 makes the list take whatever height is left under the
            // player.
            column.addView(list.recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            videoList = list
        }
        setContentView(column)
        // Subscribed once the list is in the content view; onDestroy unsubscribes it.
        videoList?.subscribe()

        val current = section?.let { s -> intent.getStringExtra(EXTRA_ITEM_ID)?.let { s.findItemById(it) } }
        val adTag = if (section != null && current != null) AdVideoHelper.buildPrerollUri(section, current, current.flintAd, null) else null
        // A saved position above 0 means playback was under way, so a recreation resumes the video
        // directly instead of showing the ad again. With no saved state the default of 0 lets the
        // ad play.
        if (adTag != null && (savedInstanceState?.getLong(STATE_POSITION) ?: 0L) <= 0L) {
            playPrerollFirst(column, playerView, url, adTag)
        } else {
            val exoPlayer = ExoPlayer.Builder(this).build()
            player = exoPlayer
            playerView.player = exoPlayer
            exoPlayer.setMediaItem(MediaItem.fromUri(url))
            // Seeks only for a positive saved position; a fresh start plays from the beginning.
            savedInstanceState?.getLong(STATE_POSITION)?.takeIf { it > 0 }?.let { exoPlayer.seekTo(it) }
            exoPlayer.playWhenReady = true
            exoPlayer.prepare()
        }
        // Logged only on the first creation, not after a recreation, and only when the flag is
        // set.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_NATIVE_PLAYER_FLAG, false)) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, "video")
                .set(UsageEvent.CommonEventData.section_id, intent.getStringExtra(EXTRA_SECTION_ID))
                .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra(EXTRA_NAV_FROM))
                .set(UsageEvent.CommonEventData.method, intent.getStringExtra(EXTRA_NATIVE_PLAYER_EXTRA))
                .submit()
        }
        startedAt = System.currentTimeMillis()
    }

    /** The video plays behind the pre-roll ad of [adTag], in an IMA-enabled player that takes the place of [styledView]. */
    private fun playPrerollFirst(column: LinearLayout, styledView: StyledPlayerView, url: String, adTag: Uri) {
        val adPlayerView = PlayerView(this).apply { setBackgroundColor(Color.BLACK) }
        // The ad view takes the styled view's index and layout params, so it sits above the list
        // with the same 16:9 height.
        val index = column.indexOfChild(styledView)
        column.removeView(styledView)
        column.addView(adPlayerView, index, styledView.layoutParams)
        val preroll = PrerollVideoPlayer(adPlayerView, View(this), muted = false)
        preroll.setAdTagUri(adTag)
        preroll.bind(url, object : PrerollVideoPlayer.PrerollListener {
            override fun onSessionEnd(totalPlayTime: Long, rebufferCount: Int) {}
            override fun onProgress(progress: Float, duration: Long) {}
            override fun onBufferingComplete() {}
            override fun onPlaying(playing: Boolean) {}
        })
        preroll.start()
        prerollPlayer = preroll
        // From here on, player points to the pre-roll player's ExoPlayer, so pausing and saving
        // the position work the same on both paths.
        player = preroll.player
    }

    /** The player of the video and its pre-roll ad, when a pre-roll goes first. */
    private var prerollPlayer: PrerollVideoPlayer? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // contentPosition is the video's own position, so a save made during the ad stores where
        // the video will start, not a point in the ad.
        player?.let { outState.putLong(STATE_POSITION, it.contentPosition) }
    }

    override fun onPause() {
        player?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The exit event needs a player, the flag and an onCreate that ran to the end (startedAt
        // set).
        if (player != null && intent.getBooleanExtra(EXTRA_NATIVE_PLAYER_FLAG, false) && startedAt > 0) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, "video")
                .set(UsageEvent.CommonEventData.section_id, intent.getStringExtra(EXTRA_SECTION_ID))
                .set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startedAt)
                .submit()
        }
        videoList?.unsubscribe()
        // With no pre-roll player, the ExoPlayer built in onCreate is released here; otherwise the
        // pre-roll player is stopped.
        prerollPlayer?.stop() ?: player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "extra_video_url"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val EXTRA_SECTION_ID = "sid"
        private const val EXTRA_PARENT_SECTION_ID = "extra_parent_section_id"
        private const val EXTRA_ITEM_ID = "extra_current_item"
        private const val EXTRA_NATIVE_PLAYER_FLAG = "extra_native_player_flag"
        private const val EXTRA_NATIVE_PLAYER_EXTRA = "extra_native_player_extra"
        private const val EXTRA_FILTER = "flipboard_filter"
        private const val STATE_POSITION = "state_position"

        /**
         * [parentSectionId] is the section the "more videos" come from, when not [sid] itself;
         * [itemId] the playing item of [sid]. [nativePlayerFlag] turns on the player's own
         * enter/exit usage events, [nativePlayerExtra] says how playback was started.
         */
        @JvmStatic
        fun buildIntent(
            context: Context,
            url: String,
            navFrom: String,
            sid: String?,
            parentSectionId: String?,
            itemId: String?,
            nativePlayerFlag: Boolean,
            nativePlayerExtra: String?,
            filter: UsageEvent.Filter?,
        ): Intent = Intent(context, TvVideoActivity::class.java).apply {
            putExtra(EXTRA_URL, url)
            putExtra(EXTRA_NAV_FROM, navFrom)
            putExtra(EXTRA_SECTION_ID, sid)
            putExtra(EXTRA_PARENT_SECTION_ID, parentSectionId)
            putExtra(EXTRA_ITEM_ID, itemId)
            putExtra(EXTRA_NATIVE_PLAYER_FLAG, nativePlayerFlag)
            putExtra(EXTRA_NATIVE_PLAYER_EXTRA, nativePlayerExtra)
            putExtra(EXTRA_FILTER, filter)
        }
    }
}
