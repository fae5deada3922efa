package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the app's User-Agent (see [formatFlipboardAndroidUserAgent]) with each download. */
class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val defaultUserAgent = System.getProperty("http.agent") ?: ""
        val request = chain.request().newBuilder()
            .header("User-Agent", formatFlipboardAndroidUserAgent(defaultUserAgent).trim())
            .build()
        return chain.proceed(request)
    }
}

/**
 * A network interceptor for image downloads: an image never changes at its URL, so a response
 * the server left without a cache lifetime is kept in the disk cache for [MAX_AGE_SECONDS].
 */
class ImageInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful || response.cacheControl.maxAgeSeconds > 0) {
            return response
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=$MAX_AGE_SECONDS")
            .build()
    }

    companion object {
        /** 30 days. */
        const val MAX_AGE_SECONDS = 30 * 24 * 60 * 60
    }
}
