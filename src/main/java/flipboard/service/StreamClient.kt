package flipboard.service

import flipboard.json.JsonUtils
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import io.reactivex.Observable
import okhttp3.Request

/** Content fetched for ads: the brand-safety keys of an ad, and the feeds of promoted collections and storyboards. */
object StreamClient {

    /** The keys at [url] (the ad's brandsafety link), used to check the content next to the ad. */
    @JvmStatic
    fun getBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> = Observable.fromCallable {
        val request = Request.Builder().url(url).get().build()
        FlipboardManager.instance.flapClient.httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (!response.isSuccessful || body == null) throw IllegalStateException("brand safety keys: HTTP ${response.code}")
            JsonUtils.fromJson(body, BrandSafetyKeys::class.java) ?: throw IllegalStateException("brand safety keys: empty")
        }
    }

    /**
     * The first items of the promoted collection [collectionName] (a section id). The line item,
     * filter and language only label the request in the ad log.
     */
    @JvmStatic
    fun loadPromotedCollectionStream(collectionName: String, lineItemId: String?, filter: String?, lang: String?): Observable<FeedItemStream> {
        AdTracker.log.debug("promoted collection %s (line item %s, filter %s, lang %s)", collectionName, lineItemId, filter, lang)
        return FlipboardManager.instance.flapClient.client.getFlapTopicsForBixby(collectionName)
    }

    /** The first items of the promoted storyboard [storyboardName] (a section id); see [loadPromotedCollectionStream]. */
    @JvmStatic
    fun loadPromotedStoryboardStream(storyboardName: String, lineItemId: String?, filter: String?, lang: String?, page: Int): Observable<FeedItemStream> {
        AdTracker.log.debug("promoted storyboard %s page %d (line item %s, filter %s, lang %s)", storyboardName, page, lineItemId, filter, lang)
        return FlipboardManager.instance.flapClient.client.getFlapTopicsForBixby(storyboardName)
    }
}
