package flipboard.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import flipboard.service.AutoplayPolicy
import flipboard.service.FlipboardManager
import java.util.Locale

/** What the device can do with videos, and how a video link is best played on it. */
object DeviceCapabilities {

    /** How a video is played. */
    enum class VideoType {
        /** In the app's YouTube player (the YouTube app is installed). */
        YOUTUBE_API,
        /** In the YouTube app itself (a vnd.youtube link). */
        YOUTUBE_APP,
        /** YouTube in the browser (no YouTube app). */
        YOUTUBE_WEBVIEW,
        /** A video file or stream the app's own player can play. */
        NATIVE,
        /** A web page with a player. */
        WEBVIEW,
        /** Nothing playable. */
        INVALID
    }

    private const val YOUTUBE_PACKAGE = "com.google.android.youtube"
    private const val MEDIA_HOST_URL = "https://media.example"
    private val NATIVE_EXTENSIONS = listOf(".mp4", ".m3u8", ".webm", ".3gp", ".mov", ".m4v")

    private val context: Context
        get() = FlipboardManager.instance.appContext

    /** Low-memory devices do not play videos on their own. */
    @JvmStatic
    fun supportsVideoAutoplay(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return !activityManager.isLowRamDevice
    }

    /** Videos may start on their own: the device can, and the network and data settings allow it. */
    @JvmStatic
    fun canAutoPlay(): Boolean = supportsVideoAutoplay() && AutoplayPolicy.isAutoplayEnabled()

    /**
     * The cookies web pages left for the video host, which its streams need ("name=value" each),
     * or null when there are none.
     */
    @JvmStatic
    fun getCookies(): List<String>? =
        CookieManager.getInstance().getCookie(MEDIA_HOST_URL)
            ?.split(';')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }

    /** How to play [url]; [service] and [h264Url] are the item's, when the video comes from an item. */
    @JvmStatic
    fun videoType(url: String?, service: String?, h264Url: String?): VideoType {
        if (url.isNullOrBlank()) return VideoType.INVALID
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return VideoType.INVALID
        if (scheme == "vnd.youtube") return VideoType.YOUTUBE_APP
        if (scheme != "http" && scheme != "https") return VideoType.INVALID
        val host = uri.host?.lowercase(Locale.US) ?: return VideoType.INVALID
        val isYouTube = service == "youtube" || host == "youtu.be" || host.endsWith("youtube.com")
        if (isYouTube) {
            return if (isInstalled(YOUTUBE_PACKAGE)) VideoType.YOUTUBE_API else VideoType.YOUTUBE_WEBVIEW
        }
        val path = uri.path?.lowercase(Locale.US) ?: ""
        if (!h264Url.isNullOrBlank() || NATIVE_EXTENSIONS.any { path.endsWith(it) }) {
            return VideoType.NATIVE
        }
        return VideoType.WEBVIEW
    }

    private fun isInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
