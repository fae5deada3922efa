package ads.nativead

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import extensions.destroyOf
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.MuteActivity
import flipboard.app.R
import flipboard.gui.MagazinePicker
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SimilarArticleTracker
import flipboard.gui.section.openItem
import flipboard.media.MediaPlaybackService
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.openFlipCompose
import followers.FollowersPresenter
import helpers.ItemActions

/**
 * What a tap on a feed card does: opening items and sections, sharing, liking, flipping, menus,
 * and the card-specific actions of headers, profiles and audio cards.
 *
 * @param parentSection the section this feed is shown inside of, if any
 * @param section the section of the feed
 * @param onNavigate when set, section links are handed to it instead of opening a new screen
 * @param model the screen's feed state, if the feed has one
 * @param item the item the feed is shown for (a single item, or the video a list belongs to)
 * @param rootView the view of the whole feed
 * @param onMutedSourcesChanged called after the user may have changed the muted sources
 * @param navFrom the usage origin of actions taken in this feed
 * @param similarArticleTracker offers similar articles after an item was read, if the feed does
 */
open class ActionHandler(
    val activity: FlipboardActivity,
    private val parentSection: Section?,
    val section: Section,
    private val onNavigate: ((ValidSectionLink) -> Unit)?,
    private val model: SectionViewModel?,
    private val item: FeedItem?,
    private val rootView: View,
    private val onMutedSourcesChanged: (() -> Unit)?,
    private val navFrom: String,
    val similarArticleTracker: SimilarArticleTracker?,
) {
    private var mediaBrowser: MediaBrowserCompat? = null
    private var mediaController: MediaControllerCompat? = null
    private var playingUrl: String? = null
    private var playingItemId: String? = null

    /** Hands the player's state of the item this feed last started to AppCache, where the cards listen. */
    private val playbackCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playingItemId?.let { FlipboardManager.instance.appCache.setPlaybackState(it, state?.state == PlaybackStateCompat.STATE_PLAYING) }
        }
    }

    init {
        // The player connection and its callback go with the screen.
        destroyOf(activity).subscribe {
            mediaController?.unregisterCallback(playbackCallback)
            mediaBrowser?.disconnect()
        }
    }

    // Items

    fun openItem(item: ValidItem<FeedItem>, view: View?, navFrom: String = this.navFrom) {
        similarArticleTracker?.onItemOpened(item.legacyItem)
        openItem(item, section, 0, null, activity, true, view, navFrom)
    }

    /** Opens the author of [item]. */
    fun onAttributionTapped(item: FeedItem) {
        val link = item.authorSectionLink ?: return
        SectionLauncher.fromLink(link, null, section).startSection(activity, navFrom)
    }

    // Sections

    /** Opens [link]; a feed that navigates in place hands it to its own handler instead. */
    fun openSectionLink(link: ValidSectionLink, navFrom: String = this.navFrom) {
        val navigate = onNavigate
        if (navigate != null) {
            navigate(link)
        } else {
            SectionLauncher.fromValidLink(link, null, section).startSection(activity, navFrom, section.remoteId)
        }
    }

    /** A subsection of a topic header was tapped. */
    fun onClickSubsection(link: ValidSectionLink) = openSectionLink(link, "topic_header")

    /** Opens the profile of the section's author. */
    fun onClickAuthor() {
        val link = section.meta.profileSectionLink ?: return
        SectionLauncher.fromLink(link, null, section).startSection(activity, navFrom)
    }

    fun openSectionActions(view: View, navFrom: String) = ActivityUtil.openSectionActions(section, activity)

    /** Lists the contributors of the magazine this feed shows. */
    fun showContributors() {
        val target = section.meta.magazineTarget ?: section.remoteId
        ActivityUtil.Magazine.openContributors(activity, target, section.meta.authorUsername, section)
    }

    /**
     * Opens one metric of a profile: "follower" lists the followers in a sheet, "magazineCount"
     * lists the profile's magazines, the other metrics open the profile on that tab.
     */
    fun showMetric(metric: String) {
        if (metric == "follower") {
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            val sheet = BottomSheetDialog(activity)
            sheet.setContentView(FollowersPresenter(activity, section.authorUserId ?: FlipboardManager.instance.user.uid, section.title ?: account?.name).view)
            sheet.show()
        } else if (metric == "magazineCount") {
            activity.startActivity(GenericFragmentActivity.createIntent(activity, activity.getString(R.string.magazines), GenericFragmentActivity.TYPE_SECTION_MAGAZINES, navFrom)
                .putExtra(GenericFragmentActivity.EXTRA_SECTION_ID, section.sectionId))
        } else {
            SectionLauncher.fromSection(section).startSection(activity, navFrom, null, metric)
        }
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.profile)
            .set(UsageEvent.CommonEventData.type, metric)
            .submit()
    }

    /** Lets the user review muted sources; the feed is told when they come back. */
    fun manageMutedSources() {
        activity.startActivityForResult(Intent(activity, MuteActivity::class.java), REQUEST_MUTED_SOURCES) { _, _, _ ->
            onMutedSourcesChanged?.invoke()
        }
    }

    /** Asks the feed to fetch its next items. */
    fun loadMore() {
        if (!section.isFetching && !section.neverLoadMore) {
            flipboard.service.SectionFetcher.fetchMore(section, false)
        }
    }

    // Sharing, liking and flipping

    /** The end-of-feed share buttons: shares the section and reports where from. */
    fun trackEvent(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, "share")
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        share(navFrom)
    }

    fun share(item: FeedItem) = ShareHelper.openShareMenu(activity, null, section, item, navFrom, null, null)

    fun share(navFrom: String) = ShareHelper.shareSection(activity, section, navFrom, null, R.string.share_chooser_title)

    fun toggleLike(item: FeedItem, likeItem: FeedItem, button: View) =
        ItemActions.toggleLike(activity, section, item, likeItem, navFrom, button)

    /** Flips [item] into a magazine picked in the bottom sheet. */
    fun flip(item: FeedItem, view: View) {
        if (!activity.isAlive) return
        val picker = MagazinePicker(activity, section, item, null, navFrom, { activity.bottomSheet.dismissSheet() }, false)
        activity.bottomSheet.showWithSheetView(picker.view)
    }

    /** Opens the composer to flip something into the section (from the feed's toolbar). */
    fun flip(navFrom: String) {
        openFlipCompose(activity, section.meta.profileSectionLink, section.sectionId, REQUEST_COMPOSE) { _, _, _ -> }
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    fun showOverflowMenu(item: FeedItem, anchor: View, itemView: View, showFlip: Boolean, showShare: Boolean, showSave: Boolean) =
        SectionNavigator.showItemMenu(activity, anchor, item, section, showFlipOption = showFlip, showShareOption = showShare, showSaveOption = showSave)

    fun showOverflow(item: FeedItem, anchor: View, itemView: View, showFlip: Boolean, showShare: Boolean, showSave: Boolean) =
        showOverflowMenu(item, anchor, itemView, showFlip, showShare, showSave)

    // Audio

    /** Plays the audio of [item] in the background player, or pauses it when it is playing. */
    fun onPlayPauseTapped(item: AudioItem<FeedItem>) {
        val url = item.audioUrl ?: return
        val controller = mediaController
        if (controller != null && mediaBrowser?.isConnected == true) {
            togglePlayback(controller, url, item)
            return
        }
        mediaBrowser?.disconnect()
        lateinit var connecting: MediaBrowserCompat
        connecting = MediaBrowserCompat(activity, ComponentName(activity, MediaPlaybackService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                mediaController?.unregisterCallback(playbackCallback)
                val controller = MediaControllerCompat(activity, connecting.sessionToken).apply { registerCallback(playbackCallback) }
                mediaController = controller
                togglePlayback(controller, url, item)
            }

            override fun onConnectionFailed() {
                activity.toaster.showError(activity.getString(R.string.audio_playback_failed))
            }
        }, null)
        mediaBrowser = connecting
        connecting.connect()
    }

    private fun togglePlayback(controller: MediaControllerCompat, url: String, item: AudioItem<FeedItem>) {
        val playing = controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
        if (playing && playingUrl == url) {
            controller.transportControls.pause()
        } else {
            playingUrl = url
            playingItemId = item.id
            val extras = Bundle().apply {
                putString("title", item.title)
                putString("artist", item.artist)
                putString("section_id", section.remoteId)
                item.albumArtImage?.let { putString("art", it.largestAvailableUrl) }
            }
            controller.transportControls.playFromUri(Uri.parse(url), extras)
        }
    }

    companion object {
        const val REQUEST_MUTED_SOURCES = 7401
        const val REQUEST_COMPOSE = 7402
    }
}

/** The same handler, as the feed adapters name it. */
typealias PackageActionHandler = ActionHandler
