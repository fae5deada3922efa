/*
 * Exercises NativeAdHelper's ad loading. Each test builds Ad objects from JSON with the server's
 * base URL filled in and primes StandInAds, StandInAps or StandInAudienceNetwork with canned
 * responses. It then runs loadSingleAd or loadNetworkAds through the blocking load helper.
 * Assertions read the resulting AdTracker.AdHolder and what those objects recorded, such as the ad
 * unit requested and the custom targeting sent. The @Before reset clears all three, so queued
 * responses and recorded requests from one test do not carry into the next.
 */
package ads.nativead

import app.feed.ui.BrandSafetyTargetingKeys
import com.amazon.device.ads.StandInAps
import com.facebook.ads.StandInAudienceNetwork
import com.google.android.gms.ads.StandInAds
import com.google.gson.JsonParser
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.json.JsonUtils
import flipboard.model.Ad
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uh.AdQueryConfig

@RunWith(RobolectricTestRunner::class)
class NativeAdHelperTest : AppTest() {

    /**
     * Ad unit path expected for the technology section's GAM requests. Tests queue responses under
     * this key and compare it with the key of the last recorded request.
     */
    private val unit = "/6499/flipboard/technology"
    /**
     * Brand-safety keys passed to every loadSingleAd call. The first test expects their values
     * back in the request targeting, for example "b:clean" under brand_safety_tags, "robots" under
     * keywords and "ai" under adjacent_topics.
     */
    private val keys = BrandSafetyTargetingKeys(setOf("b:clean"), setOf("robots"), setOf("ai"), setOf("https://a.example/1"), "https://a.example/1", true)

    @Before
    fun clearStandIns() {
        // Reset before each test so queued responses and the requests lists start empty. Later
        // tests rely on this when they assert exact counts, such as a single StandInAps request.
        StandInAds.reset()
        StandInAps.reset()
        StandInAudienceNetwork.reset()
    }

    /**
     * Fetches the technology topic section and blocks until its metadata has ad hints, so the
     * section handed to loadSingleAd is complete. The first test expects topic "Technology" in the
     * resulting targeting.
     */
    private fun technology(): Section {
        val section = FlipboardManager.instance.user.sectionById("flipboard/topic%2Ftechnology")
        SectionFetcher.fetch(section, false)
        waitFor(what = "ad hints") { section.meta.adHints != null }
        return section
    }

    /**
     * Parses an Ad after replacing the {base} placeholder with the local server's base URL. Click
     * and brand-safety URLs then point at the test server, whose requests the tests inspect. The
     * !! fails the test if parsing yields null.
     */
    private fun ad(json: String): Ad = JsonUtils.fromJson(json.replace("{base}", server.baseUrl), Ad::class.java)!!

    /**
     * A native ad with sub_type dfp_redirect. Tests that pass it expect a GAM request for the unit
     * and use the GAM fill, if any, in its place.
     */
    private fun redirect() = ad("""{"ad_id":1,"ad_type":"native","sub_type":"dfp_redirect","item":{"type":"dfp-redirect"}}""")

    /**
     * A flint ad with bid 2.5 from bidder b1 and a click URL on the test server. It acts as the
     * fallback, and its bid is expected as FLCPM and flint_bidder in the GAM targeting.
     */
    private fun flint() = ad("""{"ad_id":2,"ad_type":"native","sub_type":"flint","flcpm":"2.5","flint_bidder":"b1",
        "click_value":"{base}v1/flint/track?event=click&ad=2","item":{"type":"post","id":"p2","title":"Quiet desks"}}""")

    /**
     * Subscribes and polls with waitFor until either callback has run. An error is rethrown, so
     * the test fails with the loader's own exception rather than on a null result.
     */
    private fun load(ads: Observable<AdTracker.AdHolder>): AdTracker.AdHolder {
        var result: AdTracker.AdHolder? = null
        var error: Throwable? = null
        ads.subscribe({ result = it }, { error = it })
        waitFor(what = "loaded ad") { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    /**
     * Calls loadSingleAd with fixed arguments and the shared keys. The literal 4 is the value the
     * first test expects back under ad_position.
     */
    private fun single(ads: List<Ad>, section: Section?) =
        load(NativeAdHelper.loadSingleAd(ads, 400, 700, false, true, true, AdQueryConfig(), section, null, 4, keys))

    /**
     * Custom targeting of the most recent StandInAds request. Each entry in requests pairs the ad
     * unit (key) with the request (value).
     */
    private fun targeting() = StandInAds.requests.last().value.customTargeting

    @Test
    fun gamNativeAdFillsTheSlotWithTheSlotsTargetingAndTheFlintBid() {
        val section = technology()
        StandInAds.serve(unit, """[{"id":"n1","format":"native","headline":"Robots that fold laundry","advertiser":"Fold Co.","callToAction":"Shop"}]""")
        val ads = listOf(redirect(), flint())
        val holder = single(ads, section)

        assertEquals("native-ad", holder.ad.item.type)
        assertNotNull(holder.ad.item.dfpUnifiedNativeAd)
        assertEquals("Robots that fold laundry", holder.ad.item.refersTo?.title)
        assertSame(ads[1], holder.fallbackAd)
        assertEquals(unit, StandInAds.requests.last().key)
        val t = targeting()
        // Each pair is checked with its key as the failure message, so a mismatch names the
        // targeting key that differs.
        for ((key, value) in mapOf("ngl" to "1", "ad_position" to "4", "FLCPM" to "2.5", "flint_bidder" to "b1", "topic" to "Technology",
                "brand_safety" to "1", "brand_safety_tags" to "b:clean", "keywords" to "robots", "adjacent_topics" to "ai",
                "turl" to "https://a.example/1", "isFirstAdjacentItemClean" to "1")) {
            assertEquals(key, value, t.getString(key))
        }
    }

    @Test
    fun withoutGamFillTheFlintBidIsServedWithTheAmazonBidInTheRequest() {
        val section = technology()
        // The "*" key serves one bid to any slot. The test expects its amzn_b value in the GAM
        // targeting and exactly one StandInAps request.
        StandInAps.serve("*", """[{"amzn_b":["bid-77"],"amznslots":["o300x250p1"]}]""")
        val ads = listOf(redirect(), flint())
        val holder = single(ads, section)

        assertSame(ads[1], holder.ad)
        assertEquals("GAM_nofill_2.5", holder.ad.impressionReason)
        assertEquals("bid-77", targeting().getString("amzn_b"))
        assertEquals(1, StandInAps.requests.size)
    }

    @Test
    fun theFallbackAdIsServedWithTheBrandSafetyKeysOfItsSlot() {
        val section = technology()
        // Gives server ad 1 brand-safety rules with the keyword "loud". The redirect below points
        // its brandsafety URL at the server's flint/brandsafety endpoint for ad 1, and the served
        // flint fallback is expected to carry non-null brandSafetyKeys.
        server.edit { it.ads.add(JsonParser.parseString("""{"ad_id":1,"brandSafety":{"keywords":{"en":["loud"]},"domains":[]}}""").asJsonObject) }
        val ads = listOf(ad("""{"ad_id":1,"ad_type":"native","sub_type":"dfp_redirect","brandsafety":"{base}v1/flint/brandsafety?ad=1",
            "item":{"type":"dfp-redirect"}}"""), flint())
        val holder = single(ads, section)

        assertSame(ads[1], holder.ad)
        assertNotNull(holder.brandSafetyKeys)
    }

    @Test
    fun networkAdsAreTriedInOrderAndNoAdIsTheLastResort() {
        val facebook = ad("""{"ad_id":3,"ad_type":"native","sub_type":"facebook","placement_id":"fb-1"}""")
        val vast = ad("""{"ad_id":4,"ad_type":"vast","sub_type":"vast","item":{"type":"video-ad","vast":"<VAST/>"}}""")
        val flint = flint()
        val served = load(NativeAdHelper.loadNetworkAds(listOf(facebook, vast, flint), 400, 700, false, false, true, AdQueryConfig()))
        assertSame(flint, served.ad)
        assertEquals("native-ad", served.ad.item.type)
        assertEquals("Quiet desks", served.ad.item.refersTo?.title)

        val none = load(NativeAdHelper.loadNetworkAds(listOf(facebook), 400, 700, false, true, true, AdQueryConfig()))
        assertTrue(none.ad.isNoAd())
        // Two requests for placement fb-1, one per loadNetworkAds call, show the Audience Network
        // ad was tried both times before falling through.
        assertEquals(listOf("fb-1", "fb-1"), StandInAudienceNetwork.requests)
    }

    @Test
    fun facebookAdBecomesANativeItemWhoseClickIsTracked() {
        // Queues one native response for placement fb-1 with a 1200 by 628 cover image. The width
        // is expected to surface as original_width on the wrapped item.
        StandInAudienceNetwork.serve("fb-1", """[{"id":"fb1","headline":"Sneakers for rain","body":"Dry feet.","advertiser":"Puddle",
            "callToAction":"Shop now","coverImage":{"url":"file:///cover.png","width":1200,"height":628}}]""")
        val facebook = ad("""{"ad_id":3,"ad_type":"native","sub_type":"facebook","placement_id":"fb-1",
            "click_value":"{base}v1/flint/track?event=click&ad=3"}""")
        val holder = load(NativeAdHelper.loadNetworkAds(listOf(facebook), 400, 700, false, true, true, AdQueryConfig()))

        val item = holder.ad.item
        assertEquals("native-ad", item.type)
        assertEquals("Sneakers for rain", item.refersTo?.title)
        assertEquals(1200, item.refersTo?.image?.original_width)
        assertTrue(item.refersTo!!.hideCaretIcon)
        assertNotNull(item.facebookNativeAd)

        // A plain TextView is registered as the clickable view. Clicking it should fire the ad's
        // click_value beacon, which the server records with ad=3.
        val view = android.widget.TextView(app)
        item.facebookNativeAd!!.registerViewForInteraction(view, null, listOf(view))
        view.performClick()
        waitFor(what = "click beacon") { server.requests("flint/track").any { it.query["ad"]?.first() == "3" } }
    }

    @Test
    fun bannerAdLoadsIntoACardUnderTheDebugUnitAndTracksItsClick() {
        // The override preference sends the banner request to the debug unit instead of the ad's
        // own dfp_unit_id. It is removed right after loading so other tests see the normal unit.
        PreferenceStore.main().edit().putString("pref_key_gam_ad_unit_override", "/6499/debug/banner").commit()
        StandInAds.serve("/6499/debug/banner", """[{"id":"b1","format":"banner","width":300,"height":250}]""")
        val banner = ad("""{"ad_id":5,"ad_type":"standard","item":{"type":"mraid-adx","dfp_unit_id":"/6499/flipboard/banner",
            "clickValue":"{base}v1/flint/track?event=click&ad=5"}}""")
        val holder = load(NativeAdHelper.loadNetworkAds(listOf(banner), 400, 700, false, true, true, AdQueryConfig()))
        PreferenceStore.main().edit().remove("pref_key_gam_ad_unit_override").commit()

        assertEquals("/6499/debug/banner", StandInAds.requests.last().key)
        // The same PublisherAdItemView serves as both the item view and the mraid view. The single
        // dfp ad size comes from the 300 by 250 banner response.
        val card = holder.adItemView as PublisherAdItemView
        assertSame(card, holder.mraidView)
        assertEquals(300, holder.ad.item.getDfp_ad_sizes()!!.single().width)
        card.publisherAdView.performClick()
        waitFor(what = "click beacon") { server.requests("flint/track").any { it.query["ad"]?.first() == "5" } }
    }

    @Test
    fun customFormatsBecomeTemplateCeltraAndPromotedCollectionAds() {
        val section = technology()
        StandInAds.serve(unit, """[
            {"id":"c1","format":"custom","formatId":"11778778","assets":{"headline":"Trail shoes","click_url":"https://shoes.example/",
             "advertiser":"Trail Co.","brand_safety":"1","LineItemID":"li-1"}},
            {"id":"c2","format":"custom","formatId":"11865507","assets":{"CeltraTag":"<script>celtra()</script>","brand_safety":"1"}},
            {"id":"c3","format":"custom","formatId":"11863184","assets":{"collection":"flipboard/topic%2Ftechnology","advertisername":"Orbit",
             "LineItemID":"li-3","FSAUnitID":"_"}}]""")

        val template = single(listOf(redirect()), section)
        assertEquals("native-ad", template.ad.item.type)
        assertEquals("Trail shoes", template.ad.item.refersTo?.title)
        assertEquals("https://shoes.example/", template.ad.item.refersTo?.sourceURL)
        assertEquals("li-1", template.ad.lineItemId)

        val celtra = single(listOf(redirect()), section)
        assertEquals("mraid", celtra.ad.item.type)
        assertEquals("<script>celtra()</script>", celtra.ad.item.script)
        assertTrue(celtra.ad.item.isMraidFullBleed && celtra.ad.item.isBrandSafetyAd())

        val promoted = single(listOf(redirect()), section)
        assertTrue(promoted.ad.item.isGroup)
        assertEquals("Orbit", promoted.ad.item.advertiserName)
        assertEquals("li-3", promoted.ad.lineItemId)
        // Identity check: each child of the promoted group must reference the very holder that was
        // returned.
        assertTrue(promoted.ad.item.items!!.all { it.adHolder === promoted })
    }
}
