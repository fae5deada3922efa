package support

import com.google.android.gms.ads.MobileAds
import flipboard.service.FlipboardManager

/**
 * Starts the ad SDK that native ads are loaded with. The start is queued when the app launches and
 * [flush] runs it once per process, off the main thread.
 */
class NativeAdsLauncher private constructor() {

    private val pending = mutableListOf<() -> Unit>()

    init {
        pending.add { MobileAds.initialize(FlipboardManager.instance.appContext) }
    }

    /** Runs every queued start task; later calls find the queue empty. */
    fun flush() {
        val tasks = synchronized(pending) {
            val copy = pending.toList()
            pending.clear()
            copy
        }
        if (tasks.isNotEmpty()) {
            FlipboardManager.instance.runInBackground { tasks.forEach { it() } }
        }
    }

    companion object {
        @JvmStatic
        val instance: NativeAdsLauncher by lazy { NativeAdsLauncher() }
    }
}
