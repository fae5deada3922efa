package flipboard.io

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import java.util.UUID

/** Posted on [NetworkManager.events] when the device has a network it can use. */
open class NetworkAvailable(val isWifi: Boolean) {
    override fun toString(): String = "NetworkAvailable(wifi=$isWifi)"
}

/** The network came back after the device was offline, or the manager was resumed while online. */
class NetworkConnected(isWifi: Boolean) : NetworkAvailable(isWifi) {
    override fun toString(): String = "NetworkConnected(wifi=$isWifi)"
}

/** The device lost its network, or the manager was paused. */
class NetworkDisconnected(val isPaused: Boolean) {
    override fun toString(): String = "NetworkDisconnected(paused=$isPaused)"
}

/**
 * Watches connectivity and owns the app's base OkHttp client. While paused (the app sat in the
 * background for a while) no fetch is allowed. On a metered network the "mobile_data" setting may
 * restrict fetching to wifi.
 */
class NetworkManager(val httpClient: OkHttpClient, private val flipboardManager: FlipboardManager) {

    /** A new id per process; sent with every API request so server logs can be grouped by run. */
    val jobId: String = UUID.randomUUID().toString()

    @Volatile
    private var connected = false
    @Volatile
    private var wifi = false
    @Volatile
    private var paused = false

    private val eventSubject = BehaviorSubject.create<Any>()
    private val logger = Logger.create("network")

    init {
        val connectivity = flipboardManager.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivity != null) {
            readState(connectivity, connectivity.activeNetwork)
            try {
                connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = update(connectivity, network)
                    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update(connectivity, network)
                    override fun onLost(network: Network) = update(connectivity, null)
                })
            } catch (e: RuntimeException) {
                Log.w(Logger.tag(), "can't watch connectivity", e)
            }
        } else {
            connected = true
        }
    }

    private fun readState(connectivity: ConnectivityManager, network: Network?) {
        val capabilities = network?.let { connectivity.getNetworkCapabilities(it) }
        connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        wifi = capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    @Synchronized
    private fun update(connectivity: ConnectivityManager, network: Network?) {
        val wasConnected = connected
        readState(connectivity, network)
        if (connected && !wasConnected && !paused) {
            eventSubject.onNext(NetworkConnected(wifi))
        } else if (connected && !paused) {
            eventSubject.onNext(NetworkAvailable(wifi))
        } else if (!connected && wasConnected) {
            eventSubject.onNext(NetworkDisconnected(false))
        }
    }

    /** Network state changes: [NetworkConnected], [NetworkAvailable] or [NetworkDisconnected]. */
    fun events(): Observable<Any> = eventSubject.hide()

    fun networkEvents(): Observable<Any> = events()

    fun client(): OkHttpClient = httpClient

    fun isConnected(): Boolean = connected && !paused

    @get:JvmName("connected")
    val isConnected: Boolean
        get() = isConnected()

    fun isWifi(): Boolean = connected && wifi

    fun isWifiConnected(): Boolean = isConnected() && wifi

    fun isPaused(): Boolean = paused

    fun isOffline(): Boolean = !isConnected()

    @get:JvmName("offline")
    val isOffline: Boolean
        get() = isOffline()

    fun isNetworkAvailable(): Boolean = connected

    @get:JvmName("networkAvailable")
    val isNetworkAvailable: Boolean
        get() = connected

    val isAvailable: Boolean
        get() = connected

    /** True on a metered network while the user chose to fetch on wifi only. */
    fun isMobileRestricted(): Boolean = connected && !wifi && mobileDataMode() == MOBILE_DATA_WIFI_ONLY

    /** True when content may be fetched now: online, not paused, and not restricted to wifi. */
    val canFetch: Boolean
        get() = isConnected() && !isMobileRestricted()

    /**
     * True when images are held to on-demand loads (mobile data in reduced mode): the image loader
     * shows what the disk cache holds and a load button for the rest.
     */
    val isFetchAllowed: Boolean
        get() = connected && !wifi && mobileDataMode() == MOBILE_DATA_REDUCED

    /** True when the current user is signed in, so calls that need an account can be made. */
    fun isLoggedIn(): Boolean = flipboardManager.user.isLoggedIn

    /** "wifi", "mobile" or "none", for ad targeting and logs. */
    val connectionType: String
        get() = if (!connected) "none" else if (wifi) "wifi" else "mobile"

    fun mobileDataMode(): String = flipboardManager.prefs.getString(MOBILE_DATA_KEY, MOBILE_DATA_ENABLED) ?: MOBILE_DATA_ENABLED

    @Synchronized
    fun pause() {
        if (!paused) {
            paused = true
            eventSubject.onNext(NetworkDisconnected(true))
        }
    }

    @Synchronized
    fun resume() {
        if (paused) {
            paused = false
            if (connected) {
                eventSubject.onNext(NetworkConnected(wifi))
            }
        }
    }

    /** Logs how long the stream it is composed into took to finish, and how it ended, under [name]. */
    fun <T : Any> createTracker(name: String): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        var start = 0L
        upstream
                .doOnSubscribe { start = SystemClock.elapsedRealtime() }
                .doOnComplete { log("$name done in ${SystemClock.elapsedRealtime() - start} ms") }
                .doOnError { log("$name failed after ${SystemClock.elapsedRealtime() - start} ms: $it") }
    }

    private fun log(message: String) {
        logger.debug("%s", message)
    }

    companion object {
        /** Main-preferences key of the mobile data setting. */
        const val MOBILE_DATA_KEY = "mobile_data"
        const val MOBILE_DATA_ENABLED = "enabled"
        const val MOBILE_DATA_REDUCED = "reduced"
        const val MOBILE_DATA_WIFI_ONLY = "wifi_only"
    }
}
