/*
 * Loads Facebook native ads and turns them into feed items. loadFacebookAd starts a request and
 * returns a serialized subject. The FacebookAdListener attached to that request adds the elapsed
 * time to the ad's loadingTime. On success it builds a native-ad FeedItem that wraps a synthetic
 * post, then emits the holder and completes. On failure it signals an IOException. Clicks are
 * reported to AdTracker, and each step logs through the ad tracker's logger when that logger is
 * enabled.
 */
package ads.nativead

import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import utils.StringUtils
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.reactivex.Observable
import java.io.IOException

object FacebookAds {
    /**
     * Creates the NativeAd from the app context and the ad's placement id;
     * isFirstPositionOfSection is only handed on to click tracking.
     */
    fun loadFacebookAd(adHolder: AdTracker.AdHolder, isFirstPositionOfSection: Boolean): Observable<AdTracker.AdHolder> {
        val facebookNativeAd = NativeAd(FlipboardManager.instance.appContext, adHolder.ad.placement_id)
        val startTime = System.currentTimeMillis()
        // A PublishSubject does not replay, so the caller must subscribe before the SDK calls back
        // or the result is missed; serializing keeps emissions from SDK callbacks ordered.
        val facebookAdSubject = PublishSubject.create<AdTracker.AdHolder>().toSerialized()
        facebookNativeAd.loadAd(facebookNativeAd.buildLoadAdConfig()
                .withAdListener(FacebookAdListener(adHolder, startTime, facebookAdSubject, facebookNativeAd, isFirstPositionOfSection))
                .build())
        logDebug("requesting native facebook ad")
        return facebookAdSubject
    }

    /**
     * Build a FeedItem based on a FacebookNativeAd
     */
    fun buildFeedItem(facebookAd: NativeAd, adHolder: AdTracker.AdHolder): FeedItem {
        // The cover image may be null, in which case the post image is given a 0 by 0 size.
        val adCoverImage = facebookAd.adCoverImage
        // The inner post carries the ad's headline, body, advertiser and call to action, with
        // sharing, liking, replying and the caret turned off.
        val refers_to = FeedItem().apply {
            id = "synthetic-facebook-ad-post" + facebookAd.id
            type = "post"
            title = facebookAd.adHeadline
            strippedExcerptText = facebookAd.adBodyText
            authorDisplayName = facebookAd.advertiserName
            callToActionText = facebookAd.adCallToAction
            image = Image().apply {
                original_width = adCoverImage?.width ?: 0
                original_height = adCoverImage?.height ?: 0
            }
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            hideCaretIcon = true
            this.adHolder = adHolder
        }

        // The outer native-ad item points at that post and keeps the NativeAd itself, both ids
        // being built from the Facebook ad id.
        return FeedItem().apply {

            type = "native-ad"
            this.refersTo = refers_to
            id = "ad-" + facebookAd.id
            facebookNativeAd = facebookAd
            this.adHolder = adHolder
        }
    }

    // Logs to the ad tracker's logger, prefixing the tag with the logger name unless it is the main logger
    private fun logDebug(message: String) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, message)
        }
    }

    /**
     * Bridges SDK callbacks to the subject: only load and error callbacks emit, while impressions
     * and media downloads are ignored.
     */
    class FacebookAdListener(private val adHolder: AdTracker.AdHolder,
                                             private val startTime: Long,
                                             private val adObservable: Subject<AdTracker.AdHolder>,
                                             private val nativeAd: NativeAd,
                                             private val isFirstPositionOfSection: Boolean) : NativeAdListener {
        override fun onLoggingImpression(ad: Ad) {}

        override fun onAdClicked(ad: Ad) {
            // Click value and tracking URLs are taken from the holder's ad, not from the SDK's Ad
            // argument.
            adHolder.ad.run { AdTracker.trackAdClick(click_value, click_tracking_urls, this, isFirstPositionOfSection) }
            FacebookAds.logDebug("native facebook ad clicked")
        }

        override fun onMediaDownloaded(ad: Ad) {}

        override fun onAdLoaded(ad: Ad) {
            FacebookAds.logDebug("native facebook ad loaded")
            // Adds rather than assigns, so this request's duration is added to whatever loading
            // time the ad already holds.
            adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
            adHolder.ad.item = FacebookAds.buildFeedItem(nativeAd, adHolder)

            // Exactly one holder is emitted per successful load, then the stream ends.
            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }

        override fun onError(ad: Ad, adError: AdError?) {
            adHolder.ad.loadingTime += System.currentTimeMillis() - startTime

            // A null error gives a fixed message; otherwise the SDK message and code are combined
            // into one string, which is logged and wrapped in the IOException.
            val errorMessage = if (adError == null)
                "Facebook error, error object is null"
            else
                StringUtils.format("Facebook error %s (%s)", adError.errorMessage, adError.errorCode)

            FacebookAds.logDebug(errorMessage)

            // The error is only sent while someone is subscribed; with no observers the subject is
            // left open and nothing is emitted.
            if (adObservable.hasObservers()) {
                adObservable.onError(IOException(errorMessage))
            }
        }
    }
}
