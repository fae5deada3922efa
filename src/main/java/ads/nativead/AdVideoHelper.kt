/*
 * Builds the ad-tag URI for a video preroll and creates the IMA ads loader that plays it.
 * buildPrerollUri starts from the configured preroll tag. It keeps the tag's existing cust_params
 * and adds feed-item, section, ad and targeting values to them. It then writes them back as one
 * encoded cust_params value, along with overrides for description_url, iu, us_privacy and npa.
 * createAdsLoader is independent of the URI: it only wires the caller's event and error listeners
 * into an ImaAdsLoader whose SDK language follows the device locale.
 */
package ads.nativead

import app.feed.ui.AdActions
import app.feed.ui.BrandSafetyTargetingKeys
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import flipboard.app.AdPersonalization
import flipboard.app.UsPrivacy
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.GamOverrides
import flipboard.service.Section
import flipboard.service.configServiceFromDomain
import flipboard.util.Logger
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import utils.ViewUtils
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader

object AdVideoHelper {
    private val logger = Logger.create("ima_video_helper")


    /**
     * Maps a duration to a label by inclusive ranges. For example, 200 falls in 181..420 and gives
     * "m", and 60 gives "xs". Anything from 1200 up, and any negative value, falls to "lf".
     */
    private fun durationBucket(duration: Long): String {
        return when (duration) {
            in 0..60 -> "xs"
            in 61..180 -> "s"
            in 181..420 -> "m"
            in 421..720 -> "l"
            in 721..1199 -> "xl"
            else -> "lf" }

    }

    /**
     * Returns null when there is no configured preroll tag or okhttp cannot parse it as an HTTP
     * URL. Otherwise it returns that tag with cust_params rebuilt and a few query parameters set
     * or replaced.
     */
    fun buildPrerollUri(
        section: Section,
        currentItem: FeedItem,
        ad: Ad?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?
    ): Uri? {
        // The tag is the default log tag alone for the main logger, and the default tag plus this
        // logger's name for any other logger.
        if (logger.isEnabled()) {
            Log.d(
                if (logger === Logger.main) Logger.defaultTag() else Logger.defaultTag() + ": " + logger.name(),
                "Preroll video tag [before]: ${configServiceFromDomain.prerollVideoAdTag}"
            )
        }

        val adTagUrl = configServiceFromDomain.prerollVideoAdTag?.toHttpUrlOrNull()

        if (adTagUrl == null)
            return null

        // The builder is a copy, so the original tag's query values can still be read below while
        // the copy is edited.
        val url = adTagUrl.newBuilder()

        val customParams = mutableMapOf<String, Any>()

        // Seeds the map with the tag's own cust_params. For example, "a=1&b&c=x=y" yields a→"1",
        // b→"" and c→"x=y". limit = 2 keeps any later '=' inside the value.
        ViewUtils.normalize(adTagUrl.queryParameter("cust_params"))?.let { it.split("&").forEach {
            val parts = it.split("=", limit = 2)
            // Pairs with an empty key, such as from "&&" or "=v", are dropped. A later duplicate
            // key overwrites the earlier value but keeps the first key's position, because
            // mutableMapOf keeps insertion order.
            if (parts[0].isNotEmpty()) customParams[parts[0]] = parts.getOrElse(1) { "" }
        } }

        if (currentItem.partnerID != null) {
            customParams["publisher_id"] = currentItem.partnerID!!
        }

        // Overwrites any video_duration already present in the tag with the bucket label from
        // durationBucket.
        customParams["video_duration"] = durationBucket(currentItem.duration)


        customParams["section_id"] = section.getSectionId()
        // An item with no related topic tags still sends the key, with an empty value.
        customParams["topics"] = currentItem.relatedTopicTags.joinToString(",")

        // FLCPM and vastCDNKey are added only for VAST ads. A GamOverrides FLCPM value takes
        // precedence over the ad's own flcpm.
        if (ad != null && ad.isVast()) {
            val flCpm = GamOverrides.flcpmOverride() ?: ad.flcpm
            if (flCpm != null) {
                customParams["FLCPM"] = flCpm
            }
            val itemFromServer = ad.item
            if (itemFromServer != null) {
                val vastCDNKey = itemFromServer.getVastCDNKey()
                if (vastCDNKey != null) {
                    customParams["vastCDNKey"] = vastCDNKey
                }
            }
        }
        if (ad != null && ad.flint_bidder != null) {
            customParams["flint_bidder"] = ad.flint_bidder!!
        }
        if (ad != null && ad.flint_ad_id != null) {
            customParams["flint_ad_id"] = ad.flint_ad_id!!
        }

        // These targeting values are merged after all the keys above. A key that already exists
        // gets the new value but keeps its earlier position in the joined string.
        val keys: Map<String, Any> = AdActions.buildTargetingParams(
            section.isAdTargetingEnabled(),
            FlipboardManager.instance.isBoxer,
            0,
            true,
            section.getMetadata().adHints?.toTargetingParams(),
            brandSafetyTargetingKeys
        )

        for (entry: Map.Entry<String, Any?> in keys) {
            val value = entry.value

            // Collections become one comma-joined value, so ["a","b"] is sent as "a,b". Anything
            // else is sent as its toString().
            if (value is Collection<*>) {
                customParams[entry.key] = value.joinToString(",")
            } else {
                customParams[entry.key] = value.toString()
            }
        }

        // Joins the map in insertion order, for example "publisher_id=12&video_duration=m". This
        // replaces any existing cust_params, and okhttp percent-encodes the whole string as a
        // single query value.
        url.setQueryParameter("cust_params", customParams.entries.joinToString("&") { "${it.key}=${it.value}" })

        val descUrl = adTagUrl.queryParameter("description_url")
        // Only the literal "[placeholder]" value is replaced. When the item has no sourceURL, the
        // placeholder is written back unchanged.
        if ("[placeholder]" == descUrl) {
            url.setQueryParameter("description_url", currentItem.sourceURL ?: descUrl)
        }

        // When an ad-unit override is configured, it replaces the tag's iu parameter.
        GamOverrides.adUnitOverride()?.let {
            url.setQueryParameter("iu", it)
        }

        UsPrivacy.usPrivacyString()?.let {
            url.setQueryParameter("us_privacy", it)
        }

        // Request non-personalized ads whenever a value is present
        val npaSignal = AdPersonalization.npaSignal()
        // Any non-blank signal sets npa=1, whatever its content. A null or blank signal leaves the
        // tag's own npa, if any, untouched.
        if (!npaSignal.isNullOrBlank()) {
            url.setQueryParameter("npa", "1")
        }

        val prerollUri = url.toString()

        if (logger.isEnabled()) {
            Log.d(
                if (logger === Logger.main) Logger.defaultTag() else Logger.defaultTag() + ": " + logger.name(),
                "Preroll video tag [after] : $prerollUri"
            )
        }

        return Uri.parse(prerollUri)
    }

    /**
     * The SDK language is the device's default locale language, such as "fr" on a French device.
     * Both listeners are set on the builder before build(), so the returned loader reports events
     * and errors from its first request.
     */
    fun createAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener,  adErrorListener: AdErrorEvent.AdErrorListener): ImaAdsLoader {
        // Create an ads loader.
        val sdkFactory = ImaSdkFactory.getInstance()
        val settings = sdkFactory.createImaSdkSettings()
        settings.language = Locale.getDefault().language
        val loaderBuilder = ImaAdsLoader.Builder(context)
        loaderBuilder.setImaSdkSettings(settings)
        loaderBuilder.setAdEventListener(adEventListener)
        loaderBuilder.setAdErrorListener(adErrorListener)
        return loaderBuilder.build()
    }

}
