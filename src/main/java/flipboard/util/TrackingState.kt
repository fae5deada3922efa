package flipboard.util

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.app.AdPersonalization
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit

/**
 * The user's ad-tracking state: whether the user limited ad tracking (on the advertising id), and
 * whether ads may be personalised. It is read again when the user changes and, at most hourly,
 * when the app comes to the foreground; analytics gets it as user properties.
 */
object TrackingState {

    private val log = Logger.create("tracking")
    private val REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(1)

    @Volatile
    private var isLimitAdTrackingEnabled: Boolean = true

    @Volatile
    private var lastRefresh = 0L

    /** Reads the state again, off the main thread; without [force], only once the last read is stale. */
    @JvmStatic
    fun refresh(force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && now - lastRefresh < REFRESH_INTERVAL_MS) return
        lastRefresh = now
        val manager = FlipboardManager.instance
        manager.runInBackground {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(manager.appContext)
                isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled
            } catch (e: Exception) {
                // No Google Play services: tracking counts as limited.
                log.debug("advertising id unavailable: %s", e)
                isLimitAdTrackingEnabled = true
            }
            val personalizedAds = !isLimitAdTrackingEnabled && AdPersonalization.npaSignal() == null
            val analytics = manager.firebaseAnalytics
            analytics.setUserId(manager.user.uid)
            analytics.setUserProperty("limit_ad_tracking", isLimitAdTrackingEnabled.toString())
            analytics.setUserProperty("personalized_ads", personalizedAds.toString())
        }
    }
}
