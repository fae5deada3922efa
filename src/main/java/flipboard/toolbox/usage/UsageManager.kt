/*
 * Batches submitted usage events, serializes and deflates each batch, and posts it with OkHttp to
 * a URL that a subclass supplies. Events go from submit into eventBus, and the init subscription
 * collects them into a list once a second passes with no new event. Each list then goes through
 * deflate into upload, which enqueues the call. Batches that fail or get a non-success response
 * are appended to a local cache file. networkBecameAvailable reads and deletes that file on an io
 * thread and sends its events through the same deflate and upload path.
 */
package flipboard.toolbox.usage

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import util.CompressionUtils
import okhttp3.Callback
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import events.EditionChangedEvent

/**
 * Collects usage events, batches them and uploads them to the server.
 * Events that could not be uploaded are kept in a local cache file.
 */
abstract class UsageManager protected constructor(
    context: Context,
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (UsageEvent) -> Unit = {},
    private val logToServer: (Throwable, String) -> Unit,
) {
    // Called on a whole event list by deflate, and per event with a stream by addToCache;
    // readValues has to parse what the stream form writes, one event per line.
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, stream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    // Called on the OkHttp callback thread only after a successful response, just before the same
    // list is passed to UsageEvent.recycle.
    abstract fun onUsageEventsSent(events: List<UsageEvent>)

    /**
     * Return your usage url.
     */
    open val usageUrl: String get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    // Appended to by addToCache and deleted by getAndEmptyCache after a successful read.
    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    // Serialized so that submit can be called from several threads at once.
    val eventBus: Relay<UsageEvent> = PublishRelay.create<UsageEvent>().toSerialized()

    /** Total bytes sent and received by usage uploads. */
    val bytesTransferred = AtomicLong()

    val utcOffsetMinutes: Int

    init {
        val calendar = Calendar.getInstance()
        // Computed once at construction, in minutes: for example 3,600,000 ms zone offset plus
        // 3,600,000 ms DST gives 7,200,000 / 60 / 1000 = 120.
        utcOffsetMinutes =
            (calendar.get(Calendar.ZONE_OFFSET) +
                calendar.get(Calendar.DST_OFFSET)) / 60 / 1000

        // Batch events until the bus has been quiet for GROUPING_TIME, then upload the batch.
        eventBus
            .buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
            .map { deflate(it) }
            .subscribe { upload(it.first, it.second) }
    }

    /**
     * Serialize the event list into a form body and deflate it.
     */
    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The serialized list is passed through CompressionUtils.encode as the data form field,
        // then the whole body is deflated to match the Content-Encoding header set in upload.
        val json =  "data=${CompressionUtils.encode(serialize(usageEvents))}"
        return Pair(
            usageEvents,
            CompressionUtils.deflate(json.toByteArray())
        )
    }

    // Shares the instance lock with addToCache, so a read-and-delete never overlaps an append; if
    // readValues throws, the file is not deleted.
    @Synchronized
    private fun getAndEmptyCache(): List<UsageEvent> = if (usageCacheFile.exists()) {
        FileInputStream(usageCacheFile).use {
            readValues(it).toList().also { usageCacheFile.delete() }
        }
    } else {
        listOf()
    }

    private fun getSimpleString(usageEvent: UsageEvent) = "${usageEvent.event_category}/${usageEvent.event_action}"

    private fun upload(usageEvents: List<UsageEvent>, deflatedData: ByteArray) {
        // An empty list arrives when the cache file is absent, so no request is made.
        if (usageEvents.isEmpty()) {
            return
        }

        val request = Request.Builder()
            .url(usageUrl)
            .header("Content-Encoding", "deflate")
            .post(deflatedData.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType()))
            .build()
        // startingUpload and finishedUpload bracket each enqueued call, and finishedUpload runs
        // first in both callbacks.
        startingUpload()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finishedUpload()
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                finishedUpload()
                // Events from non-success responses are kept in the cache to be sent again on the
                // next networkBecameAvailable.
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }

                // Count both request and response body sizes; unknown sizes count as zero.
                val requestSize = Math.max(0L, response.request.body?.contentLength() ?: -1L)
                // For example, a 500-byte request with a response of unknown length (-1) counts as
                // 500 + 0 = 500 bytes.
                val responseSize = Math.max(0L, response.body?.contentLength() ?: -1L)
                val bytesMoved = requestSize + responseSize
                bytesTransferred.addAndGet(bytesMoved)
                UsageEvent.recycle(usageEvents)
                // Closing the body releases the underlying connection back to OkHttp.
                response.body?.close()
            }
        })
    }

    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            // Opened in append mode so earlier cached batches are kept.
            FileOutputStream(usageCacheFile, true).use {
                for (usageEvent in usageEvents) {
                    serialize(usageEvent, it)
                    it.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // If writing fails, these events are lost, and only their category/action pairs are
            // reported.
            logToServer(
                e,
                "Missed ${usageEvents.size} events: ${usageEvents.map { getSimpleString(it) }}"
            )
        }
    }

    fun networkBecameAvailable() {
        // Moves the cache read, deflate and enqueue onto the io scheduler instead of the caller's
        // thread.
        Observable
            .just(1)
            .subscribeOn(Schedulers.io())
            .map { getAndEmptyCache() }
            .map { deflate(it) }
            .doOnNext { upload(it.first, it.second) }
            .subscribe(EditionChangedEvent())
    }

    fun submit(usageEvent: UsageEvent, sendToGa: Boolean) {
        eventBus.accept(usageEvent)
        // sendToFirebase defaults to a no-op, so this flag has an effect only when a handler is
        // passed to the constructor.
        if (sendToGa) {
            sendToFirebase(usageEvent)
        }
    }

    protected open fun startingUpload() {}

    protected open fun finishedUpload() {}

    open val appMode get(): String? = null
    open val activatedVersion: String? get() = null
    open val contentGuideEdition: String? get() = null
    open fun getFromBriefing(): Boolean? = null
    open val network: String? get() = null
    open val networkOperatorName: String? get() = null
    open val sessionId: String? get() = null
    open val udid: String? get() = null
    open val userId: Long get() = 0L
    open val runningExperiments: String? get() = null
    open val referringCampaign: String? get() = null
    open val isInDarkTheme: Boolean get() = false
    abstract val productType: UsageEvent.ProductType
    abstract val version: String
    open val variant: String? get() = null

    companion object {
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean) = buildString {
            append("$versionName-$versionCode")
            append(if (isDebugBuild) "d" else if (isFlipsterBuild) "b" else "")
        }
    }
}
