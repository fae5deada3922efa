/*
 * Robolectric tests of the vertical card feed for sections, using inherited helpers such as
 * server, signIn and launchApp. open turns the vertical feed on, launches SectionActivity for a
 * section id and waits for a SectionFeedAdapter list with enough rows. rowView scrolls a chosen
 * row into view and returns its bound view. Most tests edit the server's data, open a section, act
 * on a card or toolbar, then wait for a server request, a started activity or a change in the
 * adapter's rows. Remote config flags and media session routing are restored in finally blocks.
 */
package app.cards

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.media.session.MediaSession
import android.service.media.MediaBrowserService
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.experiments2.NglExperiment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.JsonParser
import flipboard.activities.DetailActivity
import flipboard.activities.MuteActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.media.MediaPlaybackService
import flipboard.media.MediaPlaybackServiceTest
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.test.HomeTest
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.server.Item

/** The vertical card feed of a section, as a reader who turned the vertical feed on sees it. */
@RunWith(RobolectricTestRunner::class)
class SectionViewTest : HomeTest() {

    private lateinit var activity: SectionActivity
    private lateinit var list: RecyclerView
    /**
     * Read through list on each access, so it always follows the list that open or the home test
     * found most recently.
     */
    private val adapter get() = list.adapter as SectionFeedAdapter
    /**
     * Takes a fresh snapshot of the rows on each access. Tests poll it after actions that change
     * the feed.
     */
    private val rows get() = adapter.getItemsSnapshot()

    /**
     * Kept so tests can drive the lifecycle, for example pause then resume to mimic returning from
     * an opened story.
     */
    private lateinit var screen: ActivityController<SectionActivity>

    /**
     * minRows defaults to 5; sections with few items, such as magazines or packages, pass 1 or 2.
     */
    private fun open(sectionId: String, minRows: Int = 5) {
        NglExperiment.setNglToggle(true)
        screen = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, sectionId, "home", null, null, false, null)).setup().visible()
        activity = screen.get()
        waitFor(what = "feed of $sectionId") {
            // list is assigned inside the condition before adapter is read, because adapter goes
            // through list.
            find<RecyclerView>(activity.window.decorView) { it.adapter is SectionFeedAdapter }?.also { list = it } != null &&
                adapter.itemCount >= minRows
        }
    }

    /**
     * Reified overload, so calls can name the type directly, as in find<TextView>(view).
     */
    private inline fun <reified T : View> find(view: View, noinline test: (T) -> Boolean = { true }): T? =
        find(view, T::class.java, test)

    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean): T? = when {
        // A view is tested before its children, so a matching container is returned ahead of
        // matching descendants.
        type.isInstance(view) && test(type.cast(view)) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, test) }
        else -> null
    }

    /** The bound view of the first row that [test] picks, scrolled into view. */
    private fun rowView(test: (PackageItem) -> Boolean): View {
        val position = rows.indexOfFirst(test)
        // Fails with a clear message rather than scrolling to -1 when no row matches.
        assertTrue("row present", position >= 0)
        list.scrollToPosition(position)
        var view: View? = null
        // Polled because the holder for the position is bound only after the scroll's layout pass.
        waitFor(what = "row $position bound") { list.findViewHolderForAdapterPosition(position)?.itemView?.also { view = it } != null }
        return view!!
    }

    @Test
    fun topicWithTabsShowsItsHeaderCardsDividersAndLoadsMoreNearTheEnd() {
        server.edit { s ->
            repeat(40) { n -> s.items["chip-$n"] = Item("chip-$n", "post", "Chip news $n").apply { topics = listOf("flipboard/topic%2Ftechnology"); dateCreated -= 3600L + n } }
        }
        open("flipboard/topic%2Ftechnology")
        val types = rows.map { it.viewType }
        assertEquals(ViewType.FEED_HEADER_TOPIC, types.first())
        assertTrue(types.any { it == ViewType.DIVIDER })
        assertTrue(rows.any { it is BaseItemCard<*> })
        val header = rowView { it.viewType == ViewType.FEED_HEADER_TOPIC }
        waitFor(what = "follower count") { header.findViewById<TextView>(R.id.feed_header_topic_followers_count).text.isNotEmpty() }

        // No paged request exists before scrolling, so a later pageKey request shows that reaching
        // the end triggered it.
        assertTrue(server.requests("updateFeed").none { it.query["pageKey"] != null })
        list.scrollToPosition(adapter.itemCount - 1)
        waitFor(what = "next page") { server.requests("updateFeed").any { it.query["pageKey"] != null } }
        waitFor(what = "more rows") { rows.any { it is BaseItemCard<*> && it.item.id == "chip-39" } }
    }

    @Test
    fun pullToRefreshFetchesTheSectionAgain() {
        open("flipboard/topic%2Fspace")
        val before = server.requests("users/updateFeed").size
        val swipe = find<SwipeRefreshLayout>(list.rootView)!!
        // SectionRefreshLayout's listener sits in the private mListener field, so it is read by
        // reflection and invoked directly instead of simulating a drag.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waits both for a new users/updateFeed request and for the refresh spinner to stop.
        waitFor(what = "refetch") { server.requests("users/updateFeed").size > before && !swipe.isRefreshing }
    }

    @Test
    fun tappingACardOpensTheItem() {
        open("flipboard/topic%2Fspace")
        val card = rowView { it is GenericItem }
        // The byline is the author alone: an article has no price to follow it.
        val author = (rows.first { it is GenericItem } as GenericItem).authorName
        assertEquals(author, card.findViewById<TextView>(R.id.package_item_generic_publisher_name).text.toString())
        card.performClick()
        val started = shadowOf(activity).nextStartedActivity!!
        assertEquals(DetailActivity::class.java.name, started.component?.className)
        // The opened detail screen is expected to carry "layout" as its nav-from extra.
        assertEquals("layout", started.getStringExtra(DetailActivity.EXTRA_NAV_FROM))
    }

    @Test
    fun imageCardShowsThePhotoInTheFeed() {
        open("flipboard/topic%2Ftravel")
        val card = rowView { it is ImageCardItem }
        assertEquals("Harbour at blue hour", card.findViewById<TextView>(R.id.package_item_image_title).text.toString())
    }

    @Test
    fun backFromAStoryTheFeedOffersOneOfItsSimilarStories() {
        // Makes space-2 similar to science-4 and sets the insert delay to 0 so the insert can
        // happen right after resume. The finally restores empty config values.
        server.edit { s -> s.items.getValue("science-4").similar = listOf("space-2") }
        val flags = FirebaseRemoteConfig.getInstance()
        flags.setFetchedValues(mapOf("insert_similar_article_delay_seconds" to "0"))
        flags.fetchAndActivate()
        try {
            open("flipboard/topic%2Fscience")
            rowView { (it as? GenericItem)?.item?.id == "science-4" }.performClick()
            assertEquals(DetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            // Pausing and resuming the activity mimics coming back from the opened story, which
            // should insert the similar story.
            screen.pause().resume()
            waitFor(what = "similar story inserted") { rows.any { (it as? GenericItem)?.item?.id == "space-2" } }
        } finally {
            flags.setFetchedValues(emptyMap())
            flags.fetchAndActivate()
        }
    }

    @Test
    fun likeOnACardTellsTheServer() {
        signIn("mara")
        open("flipboard/topic%2Fspace")
        val card = rowView { it is GenericItem }
        // The like button in the card's action bar should lead to a social/like request.
        card.findViewById<View>(R.id.item_action_bar_like).performClick()
        waitFor(what = "like request") { server.requests("social/like").isNotEmpty() }
    }

    @Test
    fun endOfFeedShareButtonSharesTheSection() {
        signIn("mara")
        open("flipboard/topic%2Fspace")
        assertEquals(ViewType.FEED_ACTIONS, rows.last().viewType)
        val end = rowView { it.viewType == ViewType.FEED_ACTIONS }
        end.findViewById<View>(R.id.package_actions_large_share_button).performClick()
        var chooser: Intent? = null
        waitFor(what = "share sheet") { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("http"))
        waitFor(what = "usage") { server.usageEvents().any { it.toString().contains("layout_end_of_feed") } }
    }

    @Test
    fun subsectionTabOpensItsOwnFeedUnderTheTopic() {
        open("flipboard/topic%2Ftechnology")
        val bar = find<TopicSpaceSubsectionsBar>(rowView { it.viewType == ViewType.FEED_HEADER_TOPIC })!!
        find<TextView>(bar) { it.text == "Space" }!!.performClick()
        waitFor(what = "space feed") {
            find<SectionToolbar>(activity.window.decorView) { it.sectionTitleView.text == "Technology · Space" } != null &&
                find<RecyclerView>(activity.window.decorView) { it.adapter is SectionFeedAdapter && it !== list } != null
        }
    }

    @Test
    fun composeFromTheToolbarFlipsIntoTheMagazineAndRefetchesIt() {
        signIn("mara")
        open("flipboard/magazine%2Fm2", minRows = 1)
        val toolbar = find<SectionToolbar>(activity.window.decorView)!!
        assertEquals(View.VISIBLE, toolbar.flipComposeButton.visibility)
        val fetches = server.requests("updateFeed").size
        toolbar.flipComposeButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first EditText in the dialog takes the flip text.
        dialog.window!!.decorView.allViews.filterIsInstance<EditText>().first().setText("New lamp on the desk")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "flip") { server.read { s -> s.magazines.getValue("m2").flips.any { s.items[it.itemId]?.text == "New lamp on the desk" } } }
        waitFor(what = "refetch") { server.requests("updateFeed").size > fetches }
    }

    @Test
    fun recommendedMagazineCardOpensTheMagazine() {
        open("flipboard/topic%2Ftechnology")
        val card = rowView { it is RecommendedMagazinesItem }
        val carousel = card.findViewById<RecyclerView>(R.id.magazine_carousel_list)
        waitFor(what = "magazine tiles") { carousel.childCount > 0 }
        carousel.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity!!
        assertEquals(SectionActivity::class.java.name, started.component?.className)
        assertTrue(started.getStringExtra("extra_section_id")!!.startsWith("flipboard/magazine"))
    }

    @Test
    fun curatedPackageShowsItsFranchiseAsACarouselOfSectionTiles() {
        open("flipboard/package%2Fweekend", minRows = 2)
        val row = rowView { it is FranchiseCarouselItem }
        assertEquals("Plan your weekend", row.findViewById<TextView>(R.id.franchise_carousel_title).text.toString())
        val carousel = row.findViewById<RecyclerView>(R.id.franchise_carousel_item_list)
        waitFor(what = "section tiles") { carousel.childCount > 0 }
        assertEquals(3, carousel.adapter!!.itemCount)
        carousel.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity!!
        assertEquals(SectionActivity::class.java.name, started.component?.className)
        assertEquals("flipboard/topic%2Ftravel", started.getStringExtra("extra_section_id"))
    }

    @Test
    fun curatedPackageWithOneLinkShowsItAsATileThatOpensTheSection() {
        // With a single member left, the franchise should render as one tile card labelled as a
        // topic, opening the food topic.
        server.edit { s -> s.franchises.single { it.id == "weekend-feeds" }.members = listOf("flipboard/topic%2Ffood") }
        open("flipboard/package%2Fweekend", minRows = 2)
        val row = rowView { it is FranchiseCard }
        assertEquals("Plan your weekend", row.findViewById<TextView>(R.id.single_gateway_item_header).text.toString())
        assertEquals(app.getString(R.string.topic_tile), row.findViewById<TextView>(R.id.franchise_carousel_item_type).text.toString())
        row.findViewById<View>(R.id.single_gateway_item_tile_image).performClick()
        val started = shadowOf(activity).nextStartedActivity!!
        assertEquals(SectionActivity::class.java.name, started.component?.className)
        assertEquals("flipboard/topic%2Ffood", started.getStringExtra("extra_section_id"))
    }

    @Test
    fun mutingACardsAuthorHidesTheirCardsAndOffersToManageMutedSources() {
        signIn("mara")
        open("flipboard/topic%2Ftechnology")
        fun PackageItem.author() = (this as? GenericItem)?.item?.legacyItem?.authorDisplayName
        val author = rows.firstNotNullOf { it.author() }
        rowView { it.author() == author }.findViewById<View>(R.id.item_action_bar_overflow).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The mute entry is found by its formatted title, so it refers to the author picked above;
        // single() fails if it appears zero or several times.
        val mute = (0 until menu.menu.size()).map { menu.menu.getItem(it) }
            .single { it.title.toString() == activity.getString(R.string.gui_mute_author_format, author) }
        // The popup is never really shown, so its click listener is invoked directly through the
        // shadow.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(mute)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor(what = "hidden row") { rows.any { it is HiddenItem } }
        assertTrue(rows.none { it.author() == author })
        rowView { it is HiddenItem }.findViewById<View>(R.id.hidden_item_manage_muted_sources).performClick()
        assertEquals(MuteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun storyboardGroupShowsItsTitledHeaderAndThenItsPages() {
        // Magazine m3 holds one storyboard group. Its header row must come right before the
        // storyboard row and show the group title.
        open("flipboard/magazine%2Fm3", minRows = 1)
        val header = rows.filterIsInstance<GroupHeaderItem>().single()
        assertTrue(rows[rows.indexOf(header) + 1] is SectionStoryboardItem)
        assertTrue(find<TextView>(rowView { it === header }) { it.text == "A night at the market" } != null)
    }

    @Test
    fun withCardSnappingOnAScrollEndsWithACardInTheMiddle() {
        PreferenceStore.main().edit().putBoolean("pref_key_enable_ngl_snap_scrolling", true).apply()
        open("flipboard/topic%2Fspace")
        list.smoothScrollBy(0, list.height * 4 / 3)
        waitFor(what = "snapped card") {
            // Centre check: a card from 300 to 900 in a list 1200 high has centre 600, exactly
            // half the height.
            list.scrollState == RecyclerView.SCROLL_STATE_IDLE && (0 until list.childCount).map { list.getChildAt(it) }.any { card ->
                list.getChildViewHolder(card) is GenericPackageViewHolder && Math.abs((card.top + card.bottom) / 2 - list.height / 2) <= 1
            }
        }
    }

    /** [seconds] of silence, as a 16-bit mono WAV at 8 kHz. */
    private fun silence(seconds: Int): ByteArray {
        // 16000 data bytes per second: 8000 samples of 2 bytes each. Ten seconds gives 160000
        // bytes after the 44-byte header.
        val size = 16000 * seconds
        // The RIFF size counts everything after its own field, 36 header bytes plus the data, for
        // example 160036 for ten seconds.
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size).array()
    }

    @Test
    @Config(shadows = [MediaPlaybackServiceTest.SessionRouting::class, MediaPlaybackServiceTest.RealTimeAudioTrack::class])
    fun playOnAnAudioCardPlaysTheEpisodeInTheBackgroundPlayer() {
        // The episode's media is a real local file holding ten seconds of silence, deleted when
        // the JVM exits.
        val episode = File.createTempFile("space-pod", ".wav").apply { deleteOnExit(); writeBytes(silence(10)) }
        server.edit { s ->
            s.items["space-pod"] = Item("space-pod", "audio", "Orbit Hour").apply {
                videoUrl = episode.toURI().toString(); topics = listOf("flipboard/topic%2Fspace")
            }
        }
        val player = Robolectric.buildService(MediaPlaybackService::class.java).create()
        // The service's private mediaSession is read by reflection and handed to SessionRouting.
        // The finally block clears it and destroys the service.
        MediaPlaybackServiceTest.SessionRouting.session = (MediaPlaybackService::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(player.get()) as MediaSessionCompat).mediaSession as MediaSession
        val component = ComponentName(app, MediaPlaybackService::class.java)
        val bind = Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component)
        // Binds for the media browser interface go to this service instance, so the app's player
        // connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, player.get().onBind(bind))
        try {
            open("flipboard/topic%2Fspace")
            val card = rowView { (it as? GenericItem)?.item?.id == "space-pod" }
            val icon = card.findViewById<ImageView>(R.id.playback_play_pause_icon)
            icon.performClick()
            // Play state is checked twice: through appCache.playingItemId and through the icon's
            // drawable, which switches between the pause and play resources.
            waitFor(what = "episode playing") { FlipboardManager.instance.appCache.playingItemId == "space-pod" }
            assertEquals(R.drawable.ic_pause, shadowOf(icon.drawable).createdFromResId)
            icon.performClick()
            waitFor(what = "episode paused") { FlipboardManager.instance.appCache.playingItemId == null }
            assertEquals(R.drawable.ic_play, shadowOf(icon.drawable).createdFromResId)
        } finally {
            player.destroy()
            MediaPlaybackServiceTest.SessionRouting.session = null
        }
    }

    @Test
    fun homeRefreshedAfterAnUpdateJumpsToTheTopAndOffersToContinueReading() {
        // Adds a continue-where-you-left-off snackbar comm, then launches home with the vertical
        // feed and scrolls to row 14. After an update refresh, the feed should jump to the top and
        // offer Go back, which should return the reader to at least row 10.
        server.edit { s ->
            s.userComms += JsonParser.parseString("""{"id": "continue_where_you_left_off_snackbar", "type": "directResponse",
                "displayStyleType": "snackbar", "title": "Back at the top", "acceptButtonTitle": "Go back",
                "acceptButtonAction": {"type": "custom", "value": "continue"}, "duration": 0}""").asJsonObject
        }
        NglExperiment.setNglToggle(true)
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(launchApp())
        val root = home.get().window.decorView
        waitFor(what = "home feed") {
            // At least 16 rows are needed for the scroll to row 14 below.
            find<RecyclerView>(root) { it.adapter is SectionFeedAdapter && it.isShown }?.also { list = it } != null && adapter.itemCount >= 16
        }
        val first = { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        list.scrollToPosition(14)
        // scrollToPosition only brings row 14 into view, so the first visible row is checked
        // against a lower bound of 12.
        waitFor(what = "scrolled down") { first() >= 12 }

        home.get().refreshAfterUpdate()
        // Pausing and resuming runs the home screen's resume handling after the refresh.
        home.pause().resume()
        waitFor(what = "top and offer") { first() == 0 && find<TextView>(root) { it.text == "Go back" } != null }
        find<TextView>(root) { it.text == "Go back" }!!.performClick()
        waitFor(what = "back where the reader was") { first() >= 10 }
    }
}
