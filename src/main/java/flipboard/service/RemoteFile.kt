package flipboard.service

import flipboard.util.Logger
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One static file of the API server (`v1/static/<name>`), for example config.json. The last good
 * copy is kept on disk so observers get data at once on the next start; [refresh] fetches a newer
 * copy at most every [REFRESH_INTERVAL_MS] and sends the server the last ETag / Last-Modified, so
 * an unchanged file costs a 304.
 */
class RemoteFile(val name: String) {

    interface Observer {
        fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean)
        fun onFailure(msg: String)
    }

    private val observers = CopyOnWriteArrayList<Observer>()
    private val lock = Object()
    private val logger = Logger.create("remotefile")

    private val dir: File
        get() = File(FlipboardManager.instance.appContext.filesDir, "remote").also { it.mkdirs() }
    private val dataFile: File get() = File(dir, name)
    private val headerFile: File get() = File(dir, "$name.headers")

    @Volatile
    private var data: ByteArray? = null
    private var loadedFromDisk = false
    private var fetching = false
    private var lastFetchTime = 0L

    fun addObserver(observer: Observer) {
        observers.add(observer)
        // A late observer still gets the copy already in memory.
        data?.let { observer.onFileLoaded(name, it, false) }
    }

    /** Loads the disk copy on first use, then fetches from the server when the copy is stale. */
    fun refresh() {
        loadFromDiskOnce()
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (fetching || now - lastFetchTime < REFRESH_INTERVAL_MS) {
                return
            }
            fetching = true
        }
        fetch(conditional = true)
    }

    /** Fetches now, whatever the age of the copy; the server may still answer "not modified". */
    fun forceUpdate() {
        loadFromDiskOnce()
        synchronized(lock) {
            if (fetching) return
            fetching = true
        }
        fetch(conditional = true)
    }

    /** Fetches the whole file again without conditional headers, for example after a locale change. */
    fun reload() {
        synchronized(lock) {
            if (fetching) return
            fetching = true
        }
        fetch(conditional = false)
    }

    /**
     * Blocks until the fetch in progress, if any, has finished, or until [timeoutMs] passed. Must
     * not be called on the main thread.
     */
    @Throws(InterruptedException::class)
    fun waitForLoad(timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (fetching) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return
                lock.wait(left)
            }
        }
    }

    private fun loadFromDiskOnce() {
        val bytes = synchronized(lock) {
            if (loadedFromDisk) return
            loadedFromDisk = true
            val file = dataFile
            if (file.exists()) file.readBytes() else null
        } ?: return
        data = bytes
        observers.forEach { it.onFileLoaded(name, bytes, false) }
    }

    private fun fetch(conditional: Boolean) {
        val headers = if (conditional && headerFile.exists()) headerFile.readLines() else emptyList()
        val eTag = headers.getOrNull(0)?.takeIf { it.isNotEmpty() }
        val lastModified = headers.getOrNull(1)?.takeIf { it.isNotEmpty() }
        val locale = Locale.getDefault()
        FlipboardManager.instance.flapClient.client
                .downloadStaticFile(name, eTag, lastModified, locale.language, locale.toString(), emptyMap())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val names = response.headers().names()
                    val body = response.body()
                    when {
                        response.code() == 304 -> finish(null, null)
                        !response.isSuccessful || body == null -> finish(null, "HTTP ${response.code()} for $name")
                        !names.contains(SERVER_HEADER) && !names.contains(STORAGE_HEADER) ->
                            finish(null, "$name has no server header; the network must have captured the request")
                        else -> {
                            val bytes = body.bytes()
                            dataFile.writeBytes(bytes)
                            headerFile.writeText((response.headers()["ETag"] ?: "") + "\n" + (response.headers()["Last-Modified"] ?: ""))
                            finish(bytes, null)
                        }
                    }
                }, { error ->
                    finish(null, error.toString())
                })
    }

    private fun finish(bytes: ByteArray?, failure: String?) {
        synchronized(lock) {
            fetching = false
            if (failure == null) {
                lastFetchTime = System.currentTimeMillis()
            }
            lock.notifyAll()
        }
        if (bytes != null) {
            data = bytes
            observers.forEach { it.onFileLoaded(name, bytes, true) }
        } else if (failure != null) {
            logger.warn("%s", failure)
            observers.forEach { it.onFailure(failure) }
        }
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        const val SERVER_HEADER = "X-Flipboard-Server"
        const val STORAGE_HEADER = "x-amz-meta-flipboard"
    }
}
