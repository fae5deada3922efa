/*
 * Downloads URLs through an OkHttp client that shares a 32 MB disk cache, and answers cache-only
 * lookups without using the network. The cache and client are built lazily on first use. The
 * client copies the app's network client and adds header and URL interceptors plus the cache. Byte
 * fetches run on the IO scheduler and report failure as a wrapped null rather than a stream error,
 * while the response-body fetch reports failure as an IOException. The cache directory is chosen
 * between external and internal storage, and the copy not chosen is deleted in the background.
 */
package ads.nativead

import android.content.Context
import android.util.Log
import android.util.Pair
import reactive.ResultWrapper
import toolbox.FileUtils
import extensions.subscribeOnIo
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import flipboard.util.HeaderInterceptor
import flipboard.util.Logger
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import io.reactivex.Observable

/**
 * HTTP utilities with a shared disk cache.
 */
object HttpCache {
    /**
     * Built on first access of diskCache. Because getCacheDir is called with checkWritable true,
     * that first access also schedules deletion of the other storage location. 32 * 1024 * 1024 is
     * 33,554,432 bytes.
     */
    private val diskCacheLazy = lazy {
        val context = FlipboardManager.instance.appContext
        val cacheDir = getCacheDir(context, "download-cache", true)
        val size = 32 * 1024 * 1024 // 32 MB
        Cache(cacheDir, size.toLong())
    }

    /**
     * Derived from the app-wide client so it keeps that client's settings; building it also
     * initializes diskCache.
     */
    private val clientLazy = lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.interceptors().add(HeaderInterceptor())
        builder.addInterceptor(UrlRebuildInterceptor())
        builder.cache(diskCache)
        builder.build()
    }

    private val diskCache: Cache by diskCacheLazy
    private val client: OkHttpClient by clientLazy


    @JvmStatic
    fun clearDiskCache() {
        // Removes every stored response; calling it before any fetch still creates the cache and
        // its directory.
        diskCache.evictAll()
    }

    @JvmStatic
    fun fetchBytes(url: String): Observable<ResultWrapper<Pair<ByteArray, String>>> {
        // The shared client is resolved only inside flatMap, on the IO thread, so its lazy
        // construction happens off the caller's thread.
        return Observable.just(url)
            .subscribeOnIo()
            .flatMap { url -> fetchBytesWithClient(url, client) }
    }

    fun fetchBytesWithClient(url: String, client: OkHttpClient): Observable<ResultWrapper<Pair<ByteArray, String>>> {
        return Observable.just(url)
            .subscribeOnIo()
            .map {
                loadBytes(client, it)
            }
    }


    private fun loadBytes(client: OkHttpClient, url: String): ResultWrapper<Pair<ByteArray, String>> {
        return ResultWrapper(downloadBytes(url, client))
    }


    /**
     * Returns null for a non-2xx status, a missing body or an IOException, so fetchBytes emits a
     * wrapper around null instead of an error. The content type is kept in string form, such as
     * "video/mp4".
     */
    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val response = client.newCall(Request.Builder()
                .url(url).build()).execute()
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val resultBody = response.body ?: return null
            val result = resultBody.bytes()
            val mimeString = resultBody.contentType().toString()
            resultBody.close()

            return Pair(result, mimeString)
        } catch (e: IOException) {
            e.logd("getBytes failed for url: $url" )
        }
        return null
    }

    /**
     * returns a [pair] of type <[ByteArray], [contentType] (like "video/mp4")>
     */
    @JvmStatic
    fun getFromCache(url: String): Pair<ByteArray, MediaType>? {
        return getFromCacheWith(url, client)
    }

    /**
     * FORCE_CACHE makes OkHttp answer from the disk cache alone. On a miss it returns a synthetic
     * 504 with an empty body, which the isNotEmpty check turns into null.
     */
    fun getFromCacheWith(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        try {
            val response = client.newCall(Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(url).build()).execute()
            val resultBody = response.body ?: return null
            val result = resultBody.bytes()
            resultBody.close()
            if (result.isNotEmpty()) {
                return Pair(result, resultBody.contentType())
            }
        } catch (e: IOException) {
            e.logd("getFromCache failed for url: $url")
        }
        return null
    }

    /**
     * A null body or an IOException becomes an IOException error on the stream. The subscriber
     * receives an open ResponseBody and must close it.
     */
    fun fetchResponseAsync(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return Observable.just(url)
            .subscribeOnIo()
            .map { url ->
                fetchResponse(client, url) ?: throw IOException("fetchResponse failed for url: $url")
        }
    }

    private fun fetchResponse(client: OkHttpClient, url: String) : ResponseBody? {
        var response: ResponseBody? = null
        try {
            response = client.newCall(Request.Builder()
                .url(url).build()).execute().body
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return response
    }

    /**
     * Inspect the disk cache for a url, but never hit the network
     */
    fun hasInCache(url: String, client: OkHttpClient): Boolean {

        var success: Boolean
        try {
            val response = client.newCall(
                Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build(),
            ).execute()
            response.close()
            // The status is still readable after close because only the body is released; a cache
            // miss under FORCE_CACHE yields 504, so the result is false.
            success = response.isSuccessful
        } catch (e: IOException) {
            e.logd("hasInCache failed for url: $url")
            success = false
        } catch (e: IllegalArgumentException) {
            e.logd("hasInCache failed for url: $url")
            success = false
        }
        return success
    }


    /**
     * Picks the readable external directory unless it is missing or internal storage is chosen;
     * if [checkWritable] is set, the directory that was not picked is deleted in the background.
     */
    fun getCacheDir(context: Context, cacheDirName: String, checkWritable: Boolean): File {
        val locationSetting = CacheSettingsFragment.getCacheLocation()
        var c: File? = null
        val dirCache = context.getDir(cacheDirName, Context.MODE_PRIVATE)
        val externalDir = context.getExternalFilesDir(cacheDirName)
        if (externalDir != null && externalDir.canRead()) {
            c = externalDir
        }
        var old: File? = dirCache
        // Suppose the external directory is readable and the setting is not internal: external is
        // kept and the internal directory becomes old. Otherwise internal is used and old becomes
        // the external directory, which may be null.
        if (c == null || locationSetting == CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            old = c
            c = dirCache
        }

        if (checkWritable) {
            FlipboardManager.instance.runInBackground {
                FileUtils.delete(old)
            }
        }

        return c ?: dirCache
    }

    /**
     * Logs at debug level only when the default logger is enabled. The tag is the bare tag for the
     * main logger and has the logger name appended otherwise.
     */
    private fun Throwable.logd(message: String) {
        val logger = Logger.defaultLogger
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                message,
                this
            )
        }
    }

    // Rebuilds every request from its own URL string before passing it on.
    private class UrlRebuildInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val urlString = request.url.toString()
            request = request.newBuilder().url(urlString).build()
            return chain.proceed(request)
        }
    }
}
