/*
 * Adds the current user, job, device and tuuid identifiers to each OkHttp request, fills a {uid}
 * path placeholder, and adds a tracing header when server tracing is on.
 */
package flipboard.service

import app.debug.InternalToolsFragment
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds any params that are common to all API requests
 */
class ApiRequestInterceptor: Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val origUrl = chain.request().url
        val userIdFromRequest = origUrl.queryParameter("userid")
        // Read once so that the jobid query parameter and the tracing header carry the same value.
        val jobidString = FlipboardManager.instance.networkManager.jobId
        val urlBuilder = origUrl.newBuilder()
        var userIdToUse = FlipboardManager.instance.user.uid
        // If we're already passing a userid, don't add one in.
        if (userIdFromRequest == null) {
            urlBuilder.addQueryParameter("userid", userIdToUse)
        }
        urlBuilder.addQueryParameter("jobid", jobidString)
        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
        urlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)
        // Replace a {uid} path segment with the user id.
        if (origUrl.pathSegments.indexOf("{uid}") > 0) {
            // A userid already in the query wins over the signed-in uid, so
            // users/{uid}/feed?userid=42 becomes users/42/feed?userid=42.
            userIdToUse = userIdFromRequest ?: userIdToUse
            val idx = origUrl.pathSegments.indexOf("{uid}")
            urlBuilder.setPathSegment(idx, userIdToUse)
        }
        val newUrl = urlBuilder.build()
        val requestBuilder = chain.request().newBuilder().url(newUrl)
        val debugId = FlipboardManager.instance.udid
        if (debugId != null && InternalToolsFragment.isServerTracingEnabled()) {
            // The header joins the device id and the job id with a hyphen, so udid abc and job 7
            // give abc-7.
            requestBuilder.addHeader("jaeger-debug-id", "$debugId-$jobidString")
        }
        return chain.proceed(requestBuilder.build())
    }
}
