/*
 * Decides whether a feed item may be shown next to a given ad, using keyword patterns and blocked
 * domains from BrandSafetyKeys. isBrandSafe is the entry point that every public check routes
 * through. It reads a two-level cache keyed by item id and then Ad, and only on a miss runs
 * checkIsBrandSafe, which scans collected item texts with the language's regex and then matches
 * source domains. The cache is shared process-wide and guarded by the object's monitor, while a
 * per-item lock stops the same item being checked twice at once. checkAllBrandSafe wraps the same
 * check in an RxJava Completable that fails on the first item returning false.
 */
package ads.nativead

import android.os.SystemClock
import android.util.Log
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.util.Logger
import com.google.firebase.perf.FirebasePerformance
import java.util.regex.Pattern
import toolbox.RxUtil

object BrandSafetyChecker {
    private val logger = Logger.create("brand safety")

    /**
     * Maps an item id to a per-ad map of results. Each write replaces the inner map instead of
     * mutating it, so a map already read by another caller never changes under it.
     */
    private val cache = hashMapOf<String, Map<Ad, Boolean>>()


    /**
     * Builds a new inner map with the pair added or replaced. For example, a cached {adA=true}
     * plus (adB, false) becomes {adA=true, adB=false}.
     */
    @Synchronized
    private fun cacheResult(
        id: String,
        flintAd: Ad,
        result: Boolean
    ) {
        val itemResults = cache[id] ?: emptyMap()
        cache[id] = itemResults + mapOf(flintAd to result)
    }

    /**
     * A null result means this item id and ad pair has not been checked yet, as distinct from a
     * cached false.
     */
    @Synchronized
    private fun getCachedResult(
        id: String,
        flintAd: Ad,
    ): Boolean? =
        cache[id]?.get(flintAd)

    /**
     * Returns false at the first regex hit in any collected text, or at the first blocked domain.
     * Otherwise it returns true, and the text checks always run before the domain checks.
     */
    private fun checkIsBrandSafe(item: FeedItem, brandSafetyKeys: BrandSafetyKeys): Boolean {
        val folderName = "checkIsBrandSafe"
        // Performance tracing runs only when the config flag is on. Every return path increments
        // exactly one metric and then stops the trace.
        val trace = if (AppConfig.current().enableBrandSafetyPerformanceTracking) {
            FirebasePerformance.startTrace(folderName)
        } else {
            null
        }

        val start = SystemClock.elapsedRealtime()

        // Only the first entry of a comma-separated language is used, so "fr,en" checks with the
        // "fr" regex. A missing language falls back to "en".
        val language = item.language?.split(",")?.firstOrNull() ?: "en"
        val brandSafetyRegex = brandSafetyKeys.getRegexForLanguage(language)

        for (itemText in collectCheckTexts(item)) {
            var result: BrandSafetyResult = Safe()

            // When the language has no regex, every text counts as Safe and only the domain list
            // can reject the item.
            if (brandSafetyRegex != null) {
                result = findMatch(itemText, brandSafetyRegex)
            }

            if (result is Unsafe) {
                if (logger.isEnabled()) {
                    Log.d(
                        if (logger === Logger.main) Logger.defaultTag() else Logger.defaultTag() + ": " + logger.name(),
                        "Brand unsafe keyword:  \"${result.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                    )
                }

                if (logger.isEnabled()) {
                    Log.d(
                        if (logger === Logger.main) Logger.defaultTag() else Logger.defaultTag() + ": " + logger.name(),
                        "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                    )
                }

                trace?.incrementMetric("item_unsafe_content",1)
                trace?.stop()

                return false
            }
        }

        // Both sourceDomain and sourceURL are compared by case-insensitive suffix, so
        // "News.Example.com" ends with a blocked "example.com". Null fields are skipped.
        for (blockedDomain in brandSafetyKeys.getDomains()) {
            if (listOfNotNull(item.sourceDomain, item.sourceURL).any { it.endsWith(blockedDomain, ignoreCase = true) }) {
                if (logger.isEnabled()) {
                    Log.d(
                        if (logger === Logger.main) Logger.defaultTag() else Logger.defaultTag() + ": " + logger.name(),
                        "Brand unsafe domain: $blockedDomain in item ${item.title}"
                    )
                }
                if (logger.isEnabled()) {
                    Log.d(
                        if (logger === Logger.main) Logger.defaultTag() else Logger.defaultTag() + ": " + logger.name(),
                        "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                    )
                }
                trace?.incrementMetric("item_unsafe_domain",1)
                trace?.stop()
                return false
            }
        }


        if (logger.isEnabled()) {
            Log.d(
                if (logger === Logger.main) Logger.defaultTag() else Logger.defaultTag() + ": " + logger.name(),
                "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
            )
        }

        trace?.incrementMetric("item_safe",1)
        trace?.stop()

        return true
    }


    /**
     * Topic titles and profile-link titles are included in full. The six item text fields are cut
     * to their first 300 characters, and null fields are dropped.
     */
    private fun collectCheckTexts(item: FeedItem): List<String> {
        val profileFeedTopics = item.relatedTopics
            .mapNotNull { it.title }

        //add profiles
        val profiles = item.sectionLinks?.filter { it.feedType == "profile"  }
            ?.mapNotNull { it.title } ?: emptyList()

        return (profileFeedTopics + profiles).plus(
            listOf(
                item.title,
                item.plainText,
                item.strippedExcerptText,
                item.sourceURL,
                item.authorDisplayName,
                item.captionText
            ).mapNotNull { it?.take(300) }
        )
    }


    /**
     * find() accepts a match anywhere in the text. The matched substring is carried in Unsafe so
     * the log can show which keyword hit.
     */
    private fun findMatch(
        itemText: String,
        brandSafetyRegex: Pattern
    ): BrandSafetyResult {
        val matcher = brandSafetyRegex.matcher(itemText)
        return if (matcher.find()) {
            Unsafe(matcher.group())
        } else {
            Safe()
        }

    }

    /**
     * Turns a false result into an IllegalArgumentException so it can fail an Rx stream.
     */
    private fun checkItemOrThrow(ad: Ad, brandSafetyKeys: BrandSafetyKeys, item: FeedItem) {
        if (!isBrandSafe(item, ad, brandSafetyKeys)) {
            throw IllegalArgumentException("Blacklisted string has been found")
        }
    }

    /**
     * An item without an id returns false without caching. The first cache read is taken without
     * the item lock, and only a miss waits on that lock.
     */
    fun isBrandSafe(
        item: FeedItem,
        ad: Ad,
        brandSafetyKeys: BrandSafetyKeys
    ): Boolean {
        val id = item.id ?: return false
        val cachedResult = getCachedResult(id, ad)
        // Look again under the item lock so each item/ad pair is checked only once
        return cachedResult ?: synchronized(item) {
            getCachedResult(id, ad) ?: checkIsBrandSafe(item, brandSafetyKeys).also {
                cacheResult(id, ad, it)
            }
        }
    }

    /**
     * Each item is checked in its own stream on the schedulers RxUtil.applySchedulers applies. The
     * merged Completable completes once every item passes and errors as soon as one item throws.
     * An empty list completes immediately.
     */
    fun checkAllBrandSafe(
        items: List<FeedItem>,
        ad: Ad,
        brandSafetyKeys: BrandSafetyKeys
    ): io.reactivex.Completable {
        return io.reactivex.Completable.merge(
            items.map {
                RxUtil.applySchedulers(io.reactivex.Observable.just(it))
                    .doOnNext {
                        checkItemOrThrow(ad, brandSafetyKeys, it)
                    }
                    .ignoreElements()
            }
        )
    }

    /**
     * Checks the given item against the first ad found in the group. Returns true when there is no
     * group, no item with flintAd, no adHolder or no brandSafetyKeys.
     */
    fun isGroupSafe(item: FeedItem, group: Group?): Boolean {
        if (group == null) return true

        val adFromList = group.items.find { it.flintAd != null } ?: return true
        val flintAd = adFromList.flintAd ?: return true
        val adHolder = adFromList.adHolder ?: return true
        val brandSafetyKeys = adHolder.brandSafetyKeys ?: return true
        return BrandSafetyChecker.isBrandSafe(item, flintAd, brandSafetyKeys)
    }

    /**
     * The reverse of isGroupSafe: it checks every group member against the item's own ad. all()
     * stops at the first member that fails, and the lambda's item shadows the parameter.
     */
    fun isItemSafeInGroup(item: FeedItem, group: Group?): Boolean {
        if (group == null) return true
        val flintAd = item.flintAd ?: return true
        val brandSafetyKeys = item.adHolder?.brandSafetyKeys ?: return true
        return group.items.all { item ->
            BrandSafetyChecker.isBrandSafe(item, flintAd, brandSafetyKeys)
        }
    }

}
