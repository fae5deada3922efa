package flipboard.service

import android.os.Bundle
import flipboard.io.NetworkConnected
import flipboard.json.JsonUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.Logger
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

/**
 * Uploads the app's usage events to the API server (`v1/usage/events`, a deflated form body
 * `data=<JSON array of events>`), through the API client so the usual user and device parameters
 * go along. Each event gets the common properties on submit.
 */
class FlipboardUsageManager private constructor(private val manager: FlipboardManager) : UsageManager(
        manager.appContext,
        manager.flapClient.httpClient,
        { event -> sendToFirebase(manager, event) },
        { error, message -> logger.warn("%s: %s", message, error) },
) {

    init {
        manager.networkManager.events()
                .filter { it is NetworkConnected }
                .subscribe { networkBecameAvailable() }
    }

    override val usageUrl: String
        get() = FlapHosts.getBaseUrl().let { if (it.endsWith("/")) it else "$it/" } + USAGE_PATH

    override val productType: UsageEvent.ProductType
        get() = if (manager.isBoxer) UsageEvent.ProductType.briefing else UsageEvent.ProductType.flipboard

    override val version: String
        get() = constructAppVersionString(manager.versionName, manager.versionCode, false, false)

    override val appMode: String
        get() = manager.deviceType

    override val network: String
        get() = manager.networkManager.connectionType

    override val sessionId: String
        get() = UsageSession.id

    override val udid: String?
        get() = manager.udid

    override val userId: Long
        get() = manager.user.uid.toLongOrNull() ?: 0L

    /** Adds the properties common to every event, then queues [event] for upload. */
    fun submitWithProperties(event: UsageEvent, sendToGa: Boolean) {
        event.setProperty("userid", userId)
        event.setProperty("udid", udid)
        event.setProperty("tuuid", manager.tuuid)
        event.setProperty("session_id", sessionId)
        event.setProperty("app_version", version)
        event.setProperty("app_mode", appMode)
        event.setProperty("network", network)
        event.setProperty("locale", Locale.getDefault().toString())
        event.setProperty("utc_offset", utcOffsetMinutes)
        if (event.product_type == null) {
            event.setProperty("product_type", productType.name)
        }
        submit(event, sendToGa)
    }

    override fun serialize(usageEvent: Any): String = JsonUtils.toJson(usageEvent)

    override fun serialize(usageEvent: Any, stream: OutputStream) {
        stream.write(serialize(usageEvent).toByteArray(Charsets.UTF_8))
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> =
            inputStream.bufferedReader(Charsets.UTF_8).readLines()
                    .filter { it.isNotBlank() }
                    .mapNotNull { JsonUtils.fromJson(it, UsageEvent::class.java) }

    override fun onUsageEventsSent(events: List<UsageEvent>) {
        logger.debug("sent %d usage events", events.size)
    }

    companion object {
        const val USAGE_PATH = "v1/usage/events"

        private val logger = Logger.create("usage")

        /** Installs the uploader as the receiver of [UsageEvent.submit]; it is built on the first event. */
        @JvmStatic
        fun install(manager: FlipboardManager) {
            val uploader by lazy { FlipboardUsageManager(manager) }
            UsageEvent.sender = object : UsageEvent.Sender {
                override fun submit(event: UsageEvent, sendToGa: Boolean) = uploader.submitWithProperties(event, sendToGa)
            }
        }

        private fun sendToFirebase(manager: FlipboardManager, event: UsageEvent) {
            val bundle = Bundle()
            for ((key, value) in event.event_data) {
                bundle.putString(key, value?.toString())
            }
            manager.firebaseAnalytics.logEvent("${event.event_category}_${event.event_action}", bundle)
        }
    }
}

/** The usage session: one id from the app coming to the foreground until it goes to the background. */
object UsageSession {

    @Volatile
    private var current: String? = null

    @JvmStatic
    val id: String
        get() = current ?: synchronized(this) { current ?: java.util.UUID.randomUUID().toString().also { current = it } }

    /** Ends the session; the next event starts a new one. */
    @JvmStatic
    fun end() {
        current = null
    }
}
