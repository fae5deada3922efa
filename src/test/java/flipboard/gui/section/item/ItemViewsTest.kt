/*
 * Builds the item views that SectionPagerAdapter.createItemView picks for each kind of feed item
 * and checks their text and taps. There are two setups. feed opens a section and fetches it until
 * a test-given condition holds, after which build creates and binds one view for a chosen item.
 * onPage opens the flip reader as a non-root screen and waits for a view of a given class on its
 * pages. Both store the screen in activity, which readerClick and every nextStartedActivity check
 * read, so a test calls one of them before building or tapping.
 */
package flipboard.gui.section.item

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.item.ItemCardView
import flipboard.gui.section.openItem
import flipboard.gui.section.SectionPagerAdapter
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Franchise

/** The item views of the flip reader and the home carousel, as the reader's page adapter builds them. */
@RunWith(RobolectricTestRunner::class)
class ItemViewsTest : AppTest() {

    /**
     * Set by feed or onPage; each call replaces it, so started activities are read from the latest
     * screen.
     */
    private lateinit var activity: SectionActivity

    /**
     * The default condition waits only for any items; tests pass a stricter one, such as the
     * presence of a given item id, when they need a specific item.
     */
    private fun feed(id: String, wanted: (Section) -> Boolean = { it.items.isNotEmpty() }): Section {
        activity = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup().get()
        val section = FlipboardManager.instance.user.sectionById(id)
        // A fetch is started on every call, whether or not the section already holds items.
        SectionFetcher.fetch(section, false)
        waitFor(what = "feed $id") { wanted(section) }
        return section
    }

    /**
     * Opens section [id] in the flip reader (the vertical feed off) as a screen of the app opens it, over itself, and
     * waits for a [T] on its pages.
     */
    private inline fun <reified T : View> onPage(id: String): T {
        val intent = SectionActivity.newIntent(app, id, "home", null, null, false, null).putExtra(FlipboardActivity.EXTRA_LAUNCHED_BY_FLIPBOARD, true)
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent)
        // The task-root flag is set on the shadow before setup, so it is already in place while
        // the activity is created.
        shadowOf(controller.get()).setIsTaskRoot(false)
        activity = controller.setup().get()
        var view: T? = null
        // The page view tree is searched afresh on each poll, and the first view of class T found
        // depth-first wins.
        waitFor(what = "${T::class.simpleName} on a page of $id") { view = activity.window.decorView.find(T::class.java); view != null }
        return view!!
    }

    /** What the reader does with a tap on a card (SectionPresenter.onClick). */
    private fun readerClick(section: Section) = View.OnClickListener { v ->
        openItem((v.tag as FeedItem).toValidItem()!!, section, 0, null, activity, false, v, "layout")
    }

    /**
     * Creates the view with readerClick as its tap handler and binds it at once, so a tap on any
     * view from build opens the item as the reader does; flags defaults to ItemViewFlags(), and
     * carousel tests pass isInCarousel = true.
     */
    private fun build(section: Section, item: FeedItem, flags: SectionPagerAdapter.ItemViewFlags = SectionPagerAdapter.ItemViewFlags()): ItemView =
        SectionPagerAdapter.createItemView(LayoutInflater.from(activity), null, section, null, item, true, flags, true, false, readerClick(section))
            .also { it.bindItem(null, section, item) }

    /**
     * Measures with EXACTLY specs and lays out at the origin, 1200 by 1600 unless told otherwise,
     * so size-dependent layouts get real bounds.
     */
    private fun layOut(view: View, width: Int = 1200, height: Int = 1600) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    @Test
    fun flipPageCardsForArticlesStatusesLinksAndNumberedEntries() {
        val section = feed("flipboard/topic%2Ftechnology") { it.findItemById("tech-1") != null }
        val article = build(section, section.findItemById("tech-1")!!)
        // An ordinary article in the technology feed gets a TabletItemView, and its tap goes
        // through readerClick to the detail screen.
        assertTrue(article is TabletItemView)
        article.view.performClick()
        assertEquals(DetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val status = JsonUtils.fromJson("""{"type":"status","id":"st-1","plainText":"Launch window opens at dawn.","text":"Launch window opens at dawn."}""", FeedItem::class.java)!!
        val statusView = build(section, status) as StatusItemView
        assertEquals("Launch window opens at dawn.", statusView.findViewById<TextView>(R.id.status_message).text.toString())

        val link = JsonUtils.fromJson("""{"type":"section","id":"link-space","title":"Space","detailSectionLink":{"remoteid":"flipboard/topic%2Fspace","title":"Space","feedType":"topic"},
            "section":{"remoteid":"flipboard/topic%2Fspace","title":"Space","description":"Rockets and moons."}}""", FeedItem::class.java)!!
        val linkView = build(section, link) as SectionLinkItemView
        assertEquals("Rockets and moons.", linkView.findViewById<TextView>(R.id.section_link_description).text.toString())

        // A numbered list group of two posts; only the second post is built, so its number should
        // read 2.
        val list = JsonUtils.fromJson("""{"type":"group","id":"g-top","groupRenderHints":{"type":"list","numbered":true},"items":[{"type":"post","id":"n1","title":"First"},{"type":"post","id":"n2","title":"Second"}]}""", FeedItem::class.java)!!
        // The post is tied to its group through parentGroup before building, making it the second
        // entry of a numbered list.
        val second = list.items!![1].also { it.parentGroup = list }
        val numbered = build(section, second) as PostItemEnumeratedView
        // Spaces and a trailing dot are stripped, so "2." and " 2" both compare as "2".
        assertEquals("2", numbered.findViewById<TextView>(R.id.enumerated_number).text.toString().trim().trimEnd('.'))
    }

    @Test
    fun franchiseMembersArePagedAsSectionLinksOrNumberedEntries() {
        val link = onPage<SectionLinkItemView>("flipboard/package%2Fweekend")
        // On the weekend package, the section link found belongs to the group weekend-feeds.
        assertEquals("weekend-feeds", link.item.parentGroup?.id)
        val members = listOf("food-1", "food-2", "food-3")
        // The stub server gets a numbered franchise of three food items before the food topic
        // opens, so its pages carry numbered entries.
        server.edit { s -> s.franchises += Franchise("food-top", "flipboard/topic%2Ffood", "Top three").apply { this.members = members; numbered = true } }
        val entry = onPage<PostItemEnumeratedView>("flipboard/topic%2Ffood")
        assertEquals("food-top", entry.item.parentGroup?.id)
        val number = entry.findViewById<TextView>(R.id.enumerated_number).text.toString().trim().trimEnd('.')
        // The shown number is the item's one-based place in members: food-2 should read 2.
        assertEquals("${members.indexOf(entry.item.id) + 1}", number)
    }

    @Test
    fun recommendedMagazinesAreACarouselOfCards() {
        val section = feed("flipboard/topic%2Fspace") { s -> s.items.any { it.groupRenderHints?.type == "recommendedMagazines" } }
        val group = section.items.first { it.groupRenderHints?.type == "recommendedMagazines" }
        val card = build(section, group) as MagazineRecommendationCard
        // The carousel adapter holds one entry per item of the group.
        assertEquals(group.items!!.size, card.findViewById<RecyclerView>(R.id.magazine_carousel_list).adapter!!.itemCount)
    }

    @Test
    fun similarStoryCardUnderAFlipPageStoryOpensThatStory() {
        val similar = onPage<SimilarItemsView>("flipboard/topic%2Fscience")
        assertEquals("science-4", similar.item.id)
        val carousel = similar.findViewById<RecyclerView>(R.id.similar_items_recycler)
        // The first card of the carousel may not be bound yet, so the test polls for position 0.
        waitFor(what = "similar story cards") { carousel.findViewHolderForAdapterPosition(0) != null }
        val card = carousel.findViewHolderForAdapterPosition(0)!!.itemView as ItemCardView
        assertEquals("Mapping the deepest trench", card.findViewById<TextView>(R.id.item_card_title).text.toString())
        card.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened.component?.className)
        // The card is for science-2, a different story from the science-4 item that holds the
        // carousel.
        assertEquals("science-2", opened.getStringExtra(DetailActivity.EXTRA_ITEM_ID))

        // A dark card without a picture gets a dark background, which goes with the dark mode.
        val bare = JsonUtils.fromJson("""{"type":"post","id":"bare","title":"No picture"}""", FeedItem::class.java)!!
        // With image mode 1 the card bound to bare gets a background; switching to mode 0 removes
        // it without rebinding.
        card.setImageMode(1)
        card.bind(FlipboardManager.instance.user.sectionById("flipboard/topic%2Fscience"), bare)
        assertNotNull(card.background)
        card.setImageMode(0)
        assertNull(card.background)
    }

    @Test
    fun storyboardPagesWithCoverAndAuthor() {
        // The m3 magazine feed is fetched until it contains a storyboard.
        val section = feed("flipboard/magazine%2Fm3") { s -> s.items.any { it.isStoryBoard } }
        val storyboard = section.items.first { it.isStoryBoard }
        val view = build(section, storyboard) as StoryBoardView
        layOut(view)
        val pages = storyboard.items!!
        // Storyboard pages are checked in order: the first is a section cover, the second a
        // sponsored page, the last a magazine tile.
        assertTrue(pages.first().isSection)
        // Child views are created with the storyboard as parent and no click handler, unlike
        // build.
        val cover = SectionPagerAdapter.createItemView(LayoutInflater.from(activity), view, section, null, pages[0], true,
            SectionPagerAdapter.ItemViewFlags(), true, false, null)
        assertTrue(cover is StoryboardCoverItemView)
        cover.bindItem(null, section, pages[0])
        cover.view.findViewById<View>(R.id.item_cover_author_name).performClick()
        // A tap on the cover's author name opens the author's section, flipboard/username%2Ftomas.
        assertEquals("flipboard/username%2Ftomas", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
        val page = SectionPagerAdapter.createItemView(LayoutInflater.from(activity), view, section, null, pages[1], true,
            SectionPagerAdapter.ItemViewFlags(), true, false, null) as StoryboardItemView
        // Sponsorship is set on the item before binding, and binding must then show the sponsored
        // header.
        pages[1].isSponsoredByBrand = true
        pages[1].sponsoredBy = "Acme"
        page.bindItem(null, section, pages[1])
        assertEquals(pages[1], page.item)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.sponsored_storyboard_header).visibility)
        val magazine = pages.last()
        val tile = SectionPagerAdapter.createItemView(LayoutInflater.from(activity), view, section, null, magazine, true,
            SectionPagerAdapter.ItemViewFlags(), true, false, null) as MagazineTileItemView
        tile.bindItem(null, section, magazine)
        assertEquals(magazine.title, tile.findViewById<TextView>(R.id.title).text.toString())
        tile.performClick()
        // A tap on the magazine tile opens flipboard/magazine%2Fm3.
        assertEquals("flipboard/magazine%2Fm3", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    @Test
    fun homeCarouselCardsOpenTheItemAndShowSectionActions() {
        val section = feed("flipboard/topic%2Ftechnology") { it.findItemById("tech-2") != null }
        // isInCarousel makes createItemView pick carousel views: a HomeCarouselItemView for an
        // article, a CarouselVideoCard for a video and a HeroItemView for a section link.
        val carousel = SectionPagerAdapter.ItemViewFlags(isInCarousel = true)
        val item = section.findItemById("tech-2")!!
        val card = build(section, item, carousel) as HomeCarouselItemView
        layOut(card, 1200, 900)
        assertEquals(item.title, card.findViewById<TextView>(R.id.home_carousel_item_title).text.toString())
        // A tap on the attribution, not on the card body, opens the item's detail screen.
        card.findViewById<View>(R.id.home_carousel_item_attribution).performClick()
        assertEquals("tech-2", shadowOf(activity).nextStartedActivity.getStringExtra(DetailActivity.EXTRA_ITEM_ID))

        val video = build(section, FeedItem(FeedItem.TYPE_VIDEO).apply { id = "v-1"; title = "Clip" }, carousel)
        assertTrue(video is CarouselVideoCard)
        val link = JsonUtils.fromJson("""{"type":"section","id":"hero-space","title":"Space","authorDisplayName":"Mara Quist",
            "authorSectionLink":{"remoteid":"flipboard/user%2F101","title":"Mara Quist","feedType":"profile"},
            "section":{"remoteid":"flipboard/topic%2Fspace","title":"Space"}}""", FeedItem::class.java)!!
        val hero = build(section, link, carousel) as HeroItemView
        assertEquals("Mara Quist", hero.findViewById<TextView>(R.id.storyboard_item_curator_name).text.toString())
        // Tapping the publisher area must start a SectionActivity; which section it opens is not
        // checked.
        hero.findViewById<View>(R.id.storyboard_hero_item_publisher_detail_container).performClick()
        val author = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, author.component?.className)
    }

    @Test
    fun loopingVideoCardOnAFlipPagePlaysItsClipOnTap() {
        val looping = onPage<VideoItemView>("flipboard/topic%2Ftravel")
        assertEquals("travel-4", looping.item.id)
        looping.findViewById<View>(R.id.video_item_play_button).performClick()
        val player = looping.findViewById<flipboard.gui.FLFlippableVideoView>(R.id.video_item_video_view)
        // The clip URL is built from the stub server's base URL and the item id, and looping must
        // be on.
        assertEquals("${server.baseUrl}videos/travel-4.mp4", player.videoUrl)
        assertTrue(player.isLoopEnabled)
        waitFor(what = "clip asked of the server") { server.requests("videos/travel-4.mp4").isNotEmpty() }
        // The server has no such clip, so playback is expected to end in the Error state after the
        // request is made.
        waitFor(what = "player reports the missing clip") { player.playbackState == flipboard.gui.FLFlippableVideoView.PlaybackState.Error }
    }

    @Test
    fun videoListRowsShowDurationAndCarouselVideoCardsTheirTitle() {
        val section = feed("flipboard/topic%2Fspace") { it.findItemById("space-4") != null }
        val video = section.findItemById("space-4")!!
        val row = build(section, video) as VideoItemView2
        // The duration is shown as two-digit minutes and seconds.
        assertEquals("01:30", row.findViewById<TextView>(R.id.item_video_playback_duration).text.toString())
        row.performClick()
        // Tapping the row opens the video player screen rather than the detail screen.
        assertEquals(flipboard.activities.TvVideoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val card = build(section, video, SectionPagerAdapter.ItemViewFlags(isInCarousel = true)) as CarouselVideoCard
        assertEquals(video.title, card.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun overlayTextOnAFlipPageImageOpensItsLink() {
        // The photography topic's photo-4 appears as an overlay view whose overlay text links out.
        val overlay = onPage<OverlayItemView>("flipboard/topic%2Fphotography")
        assertEquals("photo-4", overlay.item.id)
        overlay.findText("See the whole gallery")!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link is sent as an implicit ACTION_VIEW intent carrying the URL as its data.
        assertEquals(Uri.parse("https://frame.example/galleries/lanterns"), opened.data)
    }

    @Test
    fun rateCardTakesTheAnswer() {
        val section = feed("flipboard/topic%2Fnews") { it.items.size >= 4 }
        val prefs = FlipboardManager.instance.prefs
        // Setting launchCount to RateMe.MIN_LAUNCHES and clearing rate_state puts the preferences
        // in a state where shouldShow returns true.
        prefs.edit().putInt("launchCount", RateMe.MIN_LAUNCHES).remove("rate_state").apply()
        assertTrue(RateMe.shouldShow())
        val rate = build(section, FeedItem(RateMe.TYPE)) as RateMeItemView
        // Building the card counts one showing in rate_me_shown_count.
        assertEquals(1, prefs.getInt("rate_me_shown_count", 0))
        rate.findViewById<View>(R.id.rate_yes).performClick()
        assertEquals("yes", prefs.getString("rate_state", null))
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The yes answer records "yes" in rate_state, opens a URL ending in pages/rate and sends a
        // usage event; after it, shouldShow is false.
        assertTrue(store.dataString!!.endsWith("pages/rate"))
        waitFor(what = "rate usage") { server.usageEvents().any { it.toString().contains("rate_app") && it.toString().contains("rate clicked") } }
        assertTrue(!RateMe.shouldShow())

        // rate_state is cleared again so that a fresh card can take the no answer.
        prefs.edit().remove("rate_state").apply()
        val again = build(section, FeedItem(RateMe.TYPE)) as RateMeItemView
        again.findViewById<View>(R.id.rate_no).performClick()
        assertEquals("no", prefs.getString("rate_state", null))
        // After no, the card still holds its rate_network_tablet_top_link view.
        assertNotNull(again.findViewById<View>(R.id.rate_network_tablet_top_link))
    }

    /**
     * A depth-first search that returns this view, or else the first descendant of the given
     * class, or null.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    /**
     * A depth-first search for a TextView whose text equals the string exactly.
     */
    private fun View.findText(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).findText(text)?.let { return it }
        return null
    }
}
