package flipboard.service

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The server refused a request with a message of its own (for example a name already taken). */
class ServiceException(message: String?) : RuntimeException(message)

/** Adding to the home carousel failed because it holds the maximum number of favorites. */
class HomeCarouselLimitException(message: String) : RuntimeException(message)

/** Who may see a magazine; [key] is the server's value. */
enum class MagazineVisibility(val key: String) {
    publicMagazine("public"),
    privateMagazine("private");

    companion object {
        @JvmStatic
        fun fromKey(key: String?): MagazineVisibility = values().firstOrNull { it.key == key } ?: publicMagazine
    }
}

object DialogHelper {

    /** Shows a simple message with an OK button; [cancelable] lets a tap outside close it. */
    @JvmStatic
    fun showMessage(activity: Activity, title: String?, message: String?, cancelable: Boolean) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }
}

object PrivacyHelper {

    /**
     * Makes the signed-in user's profile private or public on the server. [onStart] runs before
     * the request and [onEnd] after it; [onCancel] runs when it failed, so the caller can undo
     * its switch.
     */
    @JvmStatic
    fun updatePrivacy(activity: Activity, makePrivate: Boolean, onStart: () -> Unit, onEnd: () -> Unit, onCancel: () -> Unit) {
        onStart()
        FlipboardManager.instance.flapClient.client.updateUserProfilePrivacy(makePrivate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { onEnd() }
                .subscribe({ info ->
                    if (info.success) {
                        FlipboardManager.instance.user.setServices(info.myServices)
                    } else {
                        onCancel()
                    }
                }, {
                    Logger.main.warn("privacy update failed: %s", it)
                    onCancel()
                })
    }
}

/** Whether videos may start playing on their own: not on a metered network when data is reduced. */
object AutoplayPolicy {

    @JvmStatic
    fun isAutoplayEnabled(): Boolean {
        val network = FlipboardManager.instance.networkManager
        return network.isWifi() || network.mobileDataMode() == flipboard.io.NetworkManager.MOBILE_DATA_ENABLED
    }
}

/** Reports what the user did to a feed (for example muting) to the usage log. */
object FeedEventReporter {

    @JvmStatic
    fun report(remoteId: String, sectionId: String, payload: String, isTablet: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.target_id, remoteId)
                .set(UsageEvent.CommonEventData.type, payload)
                .set(UsageEvent.CommonEventData.display_style, if (isTablet) "tablet" else "phone")
                .submit()
    }
}

/** Indexes feed items by id for prefetching. */
object FeedItemIndex {

    /**
     * The items by id, group children included. [includeAds] keeps ads; [prefetchMode] "none"
     * gives an empty map, "first" keeps only the first item of each group.
     */
    @JvmStatic
    fun mapById(items: List<FeedItem>, includeAds: Boolean, prefetchMode: String?): Map<String, FeedItem> {
        val result = LinkedHashMap<String, FeedItem>()
        if (prefetchMode == "none") return result
        for (item in items) {
            if (!includeAds && !item.isContentItem()) continue
            val children = item.items
            if (item.isGroup && !children.isNullOrEmpty()) {
                val kept = if (prefetchMode == "first") children.take(1) else children
                kept.filter { includeAds || it.isContentItem() }.forEach { result[it.id] = it }
            } else {
                result[item.id] = item
            }
        }
        return result
    }
}

/** Downloads the images of upcoming feed items into the disk cache before they are shown. */
class Prefetcher(private val context: Context) {

    /** Starts the downloads when fetching is allowed (online, not restricted to wifi). */
    fun prefetch(items: Map<String, FeedItem>) {
        if (!FlipboardManager.instance.networkManager.canFetch) return
        for (item in items.values) {
            val image = item.availableImage ?: continue
            ImageManager.createRequestBuilder(context).image(image).fetchSource()
                    .subscribeOn(Schedulers.io())
                    .subscribe({ it.close() }, { Logger.main.debug("prefetch of %s failed: %s", item.id, it) })
        }
    }
}

/** Logs which pages of a flipped section were seen. */
object FlipTracker {

    private val logger = Logger.create("flips")

    @JvmStatic
    fun onPageChanged(index: Int, trackingInfo: Any?) {
        logger.debug("page %d: %s", index, trackingInfo)
    }
}

/** Bookkeeping when the user opens an item of a section: it counts as read. */
object ItemOpenHelper {

    @JvmStatic
    fun onItemOpened(section: Section?, item: FeedItem) {
        FlipboardManager.instance.markItemRead(section, item)
    }
}

/**
 * The regional content editions of the server's content guide (`v1/static/contentGuide.json`),
 * and the one the user picked.
 */
object EditionManager {

    private const val PREF_EDITION = "content_guide_edition"
    private const val PREF_LANGUAGE = "content_guide_language"

    private val eventBus = reactive.EventSubject<Any>()

    @Volatile
    private var editions: List<flipboard.model.ConfigEdition> = emptyList()

    /** The picked edition, null while the content follows the device locale. */
    val currentEdition: flipboard.model.ConfigEdition?
        get() = editions.firstOrNull { it.currentEdition }

    @JvmStatic
    fun getEditions(): List<flipboard.model.ConfigEdition> = editions

    @JvmStatic
    fun getEventBus(): reactive.EventSubject<Any> = eventBus

    /** Loads the editions, then emits whenever the user picks another one. */
    @JvmStatic
    fun editionChanges(): Observable<reactive.EditionResult> =
            FlipboardManager.instance.flapClient.client.fetchPremiumContentGuide()
                    .subscribeOn(Schedulers.io())
                    .map { guide ->
                        val picked = PreferenceStore.main().getString(PREF_EDITION, null)
                        editions = guide.editions.orEmpty().onEach { it.currentEdition = it.displayName == picked }
                        reactive.EditionResult(currentEdition)
                    }
                    .concatWith(eventBus.events().map { reactive.EditionResult(currentEdition) })

    @JvmStatic
    fun setLanguage(language: String?) {
        PreferenceStore.main().edit().putString(PREF_LANGUAGE, language).apply()
    }

    @JvmStatic
    fun setLocale(locale: String?) {
        LocaleSettings.setContentLocale(locale ?: LocaleSettings.USE_SYSTEM_DEFAULT)
    }

    @JvmStatic
    fun setCurrentEdition(edition: flipboard.model.ConfigEdition?) {
        PreferenceStore.main().edit().putString(PREF_EDITION, edition?.takeIf { it.locale != LocaleSettings.USE_SYSTEM_DEFAULT }?.displayName).apply()
    }
}
