/*
 * End-to-end tests of ads placed into the vertical section feed. openFeed turns the vertical feed
 * toggle on, launches SectionActivity for a topic and finds its SectionFeedAdapter list.
 * scrollUntil then scrolls half a screen per poll until the wanted row appears. Tests shape the
 * server's ads with serveAd or by clearing them, queue StandInAds banners where needed, and check
 * the placed rows, the view holders bound to them and the flint/track beacons the server receives.
 * The @After reset clears StandInAds so queued banners do not leak between tests.
 */
package app.cards

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.experiments2.NglExperiment
import com.google.android.gms.ads.StandInAds
import com.google.gson.JsonParser
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FeedAdsTest : AppTest() {

    /** The reader has turned on the vertical feed, where ads are placed while scrolling. */
    private fun openFeed(topic: String): Pair<SectionActivity, RecyclerView> {
        // Set before the activity is built so the section opens with the vertical feed adapter.
        NglExperiment.setNglToggle(true)
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, "flipboard/topic%2F$topic", "test", null, null, false, null)).setup().visible().get()
        var list: RecyclerView? = null
        // Polled until the list exists and holds more than 8 rows. The view tree is searched again
        // each round because the list may not be attached yet.
        waitFor(what = "feed of $topic") {
            list = findFeed(activity.window.decorView)
            (list?.adapter?.itemCount ?: 0) > 8
        }
        return activity to list!!
    }

    /**
     * Depth-first search for the first RecyclerView whose adapter is a SectionFeedAdapter.
     */
    private fun findFeed(view: View): RecyclerView? = when {
        view is RecyclerView && view.adapter is SectionFeedAdapter -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findFeed(view.getChildAt(it)) }
        else -> null
    }

    private fun SectionFeedAdapter.rows() = getItemsSnapshot()

    /** Scrolls down a screen at a time until [condition] holds. */
    private fun scrollUntil(list: RecyclerView, what: String, condition: () -> Boolean) {
        // Each poll scrolls half the list height before checking, so rows placed during scrolling
        // get the chance to appear.
        waitFor(20, what) {
            list.scrollBy(0, list.height / 2)
            condition()
        }
    }

    @After
    fun clearStandInAds() = StandInAds.reset()

    /**
     * Every beacon uses the flint/track path; they differ only by the event query parameter.
     */
    private fun beacons(event: String) = server.requests("flint/track").filter { it.query["event"]?.firstOrNull() == event }

    @Test
    fun scrolledFeedGetsTheServersAdAfterTheSpacingAndReportsItsImpressionAndClick() {
        val (activity, list) = openFeed("technology")
        val adapter = list.adapter as SectionFeedAdapter
        scrollUntil(list, "placed ad") { adapter.rows().any { it is NativeAdItem2 } }

        val query = server.requests("flint/ads").first()
        assertEquals("flipboard/topic%2Ftechnology", query.query["section"]?.first())
        val adRow = adapter.rows().indexOfFirst { it is NativeAdItem2 }
        val ad = (adapter.rows()[adRow] as NativeAdItem2).adHolder.ad
        assertEquals(9001L, ad.ad_id)
        // The BaseItemCard rows before the ad check the spacing. For example, an ad at row 5
        // preceded by three cards and other rows passes.
        assertTrue("ad placed after the spacing", adapter.rows().take(adRow).count { it is BaseItemCard<*> } >= 3)

        list.scrollToPosition(adRow)
        // The holder type is polled because scrollToPosition binds the row on a later layout pass.
        waitFor(what = "ad card") { list.findViewHolderForAdapterPosition(adRow) is AdViewHolder }
        val card = list.findViewHolderForAdapterPosition(adRow)!!.itemView as ConstructedNativeAdView
        assertEquals("Quiet desks, better days", card.findViewById<android.widget.TextView>(flipboard.app.R.id.constructed_native_ad_title).text.toString())
        waitFor(what = "impression beacon") { beacons("impression").isNotEmpty() }
        waitFor(what = "verification script") { server.requests("omid-verification.js").isNotEmpty() }

        card.performClick()
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("pages/ad-calm-desk"))
        waitFor(what = "click beacon") { beacons("click").isNotEmpty() }

        card.findViewById<View>(flipboard.app.R.id.constructed_native_ad_overflow_button).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitFor(what = "ad report") { server.requests("flagItem").isNotEmpty() }
    }

    @Test
    fun feedWithoutAnAdKeepsAnEmptySlot() {
        // With the server's ads cleared, the slot becomes a NoAdItem, no native ad row appears and
        // no impression beacon is sent.
        server.edit { it.ads.clear() }
        val (_, list) = openFeed("technology")
        val adapter = list.adapter as SectionFeedAdapter
        scrollUntil(list, "no-ad slot") { adapter.rows().any { it is NoAdItem } }
        assertTrue(adapter.rows().none { it is NativeAdItem2 })
        assertTrue(beacons("impression").isEmpty())
    }

    /**
     * Replaces the server's ad list with exactly the one ad parsed from the JSON.
     */
    private fun serveAd(json: String) = server.edit {
        it.ads.clear()
        it.ads.add(JsonParser.parseString(json).asJsonObject)
    }

    /**
     * Scrolls until an ad row of [type] is placed, then brings it on screen and gives its holder; an unseen ad may be
     * swapped for a newer one meanwhile, so the row is looked up again each round.
     */
    private fun <T : RecyclerView.ViewHolder> showAd(list: RecyclerView, type: Class<*>, holder: Class<T>): T {
        val adapter = list.adapter as SectionFeedAdapter
        scrollUntil(list, type.simpleName) { adapter.rows().any { type.isInstance(it) } }
        var shown: RecyclerView.ViewHolder? = null
        waitFor(what = holder.simpleName) {
            val row = adapter.rows().indexOfFirst { type.isInstance(it) }
            shown = list.findViewHolderForAdapterPosition(row)
            // If the row is not bound yet, or is bound to another holder type, it is scrolled to
            // the top before the next poll.
            if (!holder.isInstance(shown)) {
                (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(row, 0)
            }
            holder.isInstance(shown)
        }
        return holder.cast(shown)!!
    }

    @Test
    fun bannerCardShowsTheGamBannerAndPausesItWhenScrolledAway() {
        StandInAds.reset()
        // Unseen ads give way to the ad fetched for the next focus, so the banner is there for each request.
        StandInAds.serve("/6499/flipboard/banner", List(6) { """{"id":"b1","format":"banner","width":300,"height":250}""" }.joinToString(",", "[", "]"))
        serveAd("""{"ad_id":9101,"ad_type":"standard","min_items_before_shown":3,"item":{"type":"mraid-adx","dfp_unit_id":"/6499/flipboard/banner"}}""")
        val (_, list) = openFeed("technology")
        val holder = showAd(list, AdPackageItem::class.java, AdViewHolder2::class.java)
        val card = (holder.itemView as ViewGroup).getChildAt(0) as PublisherAdItemView
        assertEquals("b1", card.publisherAdView.responseInfo?.responseId)
        waitFor(what = "impression beacon") { beacons("impression").isNotEmpty() }
        assertTrue(!card.publisherAdView.isPaused)
        list.scrollToPosition(0)
        waitFor(what = "paused banner") { card.publisherAdView.isPaused }
    }

    @Test
    fun mraidCardOpensItsLinksAndReportsExpandAndCollapse() {
        serveAd("""{"ad_id":9201,"ad_type":"standard","sub_type":"flint","min_items_before_shown":3,"item":{"type":"mraid","id":"mraid-1",
            "script":"<div id='ad'>Tap</div>","size":{"width":300,"height":250},
            "metricValues":{"tap_to_expand":"{base}v1/flint/track?event=expand&ad=9201","collapse":"{base}v1/flint/track?event=collapse&ad=9201"}}}""")
        val (activity, list) = openFeed("technology")
        val holder = showAd(list, AdPackageItem::class.java, AdViewHolder2::class.java)
        val card = (holder.itemView as ViewGroup).getChildAt(0) as MraidAdItemView
        waitFor(what = "impression beacon") { beacons("impression").isNotEmpty() }

        val web = findWebView(card)!!
        val client = shadowOf(web).webViewClient
        // Robolectric does not run the page, so the test reports the page as finished itself
        // before sending mraid URLs.
        client.onPageFinished(web, null)
        // The target is encoded into the url parameter. The card should start an activity for the
        // decoded address and send a click beacon.
        client.shouldOverrideUrlLoading(web, "mraid://open?url=" + Uri.encode("https://shop.example/desk"))
        assertEquals("https://shop.example/desk", shadowOf(activity).nextStartedActivity.dataString)
        waitFor(what = "click beacon") { beacons("click").isNotEmpty() }

        client.shouldOverrideUrlLoading(web, "mraid://expand")
        waitFor(what = "expand metric") { beacons("expand").isNotEmpty() }
        // A back press is expected to collapse the expanded ad and fire the collapse metric.
        activity.onBackPressed()
        waitFor(what = "collapse metric") { beacons("collapse").isNotEmpty() }
    }

    /**
     * Depth-first search for the first WebView inside the card.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun vastCardPlaysInlineOpensFullScreenAndTracksItsCallToAction() {
        // The VAST document describes a 15-second 640 by 360 mp4, a click-through URL and a click
        // tracker at event=cta, with server URLs written using the {base} placeholder. The CTA is
        // expected to open the click-through and hit the tracker, and a tap on the card is
        // expected to start VideoActivity for result with code 101 and the mp4 URL.
        val vast = "<VAST><Ad><InLine><Impression>{base}v1/flint/track?event=vast-impression</Impression><Creatives><Creative><Linear>" +
            "<Duration>00:00:15</Duration><MediaFiles><MediaFile type='video/mp4' width='640' height='360' bitrate='800'>{base}videos/ad.mp4</MediaFile></MediaFiles>" +
            "<VideoClicks><ClickThrough>https://shoes.example/run</ClickThrough><ClickTracking>{base}v1/flint/track?event=cta</ClickTracking></VideoClicks>" +
            "</Linear></Creative></Creatives></InLine></Ad></VAST>"
        serveAd("""{"ad_id":9301,"ad_type":"vast","sub_type":"vast","min_items_before_shown":3,"item":{"type":"video-ad","id":"vast-1",
            "cta_text":"Shop shoes","vast":"$vast"}}""")
        val (activity, list) = openFeed("technology")
        val holder = showAd(list, VastAdItem::class.java, VideoAdViewHolder::class.java)
        val card = (holder.itemView as ViewGroup).getChildAt(0) as VideoAdItemView
        waitFor(what = "impression beacon") { beacons("impression").isNotEmpty() }

        val cta = card.findViewById<TextView>(flipboard.app.R.id.vast_cta)
        assertEquals("Shop shoes", cta.text.toString())
        cta.performClick()
        assertEquals("https://shoes.example/run", shadowOf(activity).nextStartedActivity.dataString)
        waitFor(what = "cta beacon") { beacons("cta").isNotEmpty() }

        card.performClick()
        val player = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VideoActivity::class.java.name, player.intent.component?.className)
        assertEquals(101, player.requestCode)
        assertTrue(player.intent.getStringExtra("video_url")!!.endsWith("videos/ad.mp4"))
    }

    @Test
    fun adQueryCarriesTheNeighboursBrandSafetyKeysAndAnUnsafeNeighbourDropsTheAd() {
        serveAd("""{"ad_id":9401,"ad_type":"native","sub_type":"flint","min_items_before_shown":3,
            "brandSafety":{"keywords":{"en":["the","a"]},"domains":[]},"item":{"type":"post","id":"p-9401","title":"Loud speakers"}}""")
        val (_, list) = openFeed("technology")
        val adapter = list.adapter as SectionFeedAdapter
        scrollUntil(list, "dropped ad") { adapter.rows().any { it is NoAdItem } }

        val query = server.requests("flint/ads").first().query
        assertEquals(listOf("b:clean"), query["tag"])
        assertTrue(query["keyword"]!!.contains("computers"))
        assertTrue(server.requests("flint/brandsafety").isNotEmpty())
        assertTrue(adapter.rows().none { it is NativeAdItem2 })
    }
}
