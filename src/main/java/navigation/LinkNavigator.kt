package navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.FeedItem
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section

/**
 * Decides which links opened from inside an article go to a screen of the app instead of the
 * web view, and opens them.
 *
 * App links (the app's own URL schemes and its web host) always qualify. The flags admit more
 * kinds: plain web links, links with another app's scheme, mail links, and links back to the
 * article's own page. Links clicked inside ads are left to the ad handling.
 */
object LinkNavigator {

    private val APP_SCHEMES = setOf("flipboard", "sstream")
    private const val APP_HOST = "flipboard.com"

    @JvmStatic
    fun canNavigate(
        url: String?,
        fromAd: Boolean,
        sourceUrl: String?,
        item: FeedItem?,
        allowWebLinks: Boolean,
        allowOtherAppLinks: Boolean,
        allowMailLinks: Boolean,
        allowSamePage: Boolean
    ): Boolean {
        if (url.isNullOrBlank() || fromAd) {
            return false
        }
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        return when {
            isAppLink(uri) -> true
            scheme == "mailto" -> allowMailLinks
            scheme == "http" || scheme == "https" ->
                allowWebLinks || (allowSamePage && isSamePage(url, sourceUrl ?: item?.sourceURL))
            else -> allowOtherAppLinks
        }
    }

    /**
     * Opens [url]: an app link through the app's URL handling, a mail or other-app link through
     * the app that takes it. When nothing takes the link, or it is a web link, [fallback] runs.
     * [newTask] starts outside apps in a task of their own. [section] and [item] tell where the
     * link was found; either may be null.
     */
    @JvmStatic
    fun navigate(
        url: String,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        fromAd: Boolean,
        newTask: Boolean,
        fallback: () -> Unit
    ) {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        val handled = when {
            fromAd -> false
            isAppLink(uri) -> FlipboardUrlHandler.handleUrl(context, uri, navFrom, null)
            scheme == null || scheme == "http" || scheme == "https" -> false
            else -> startOutside(context, uri, newTask)
        }
        if (!handled) {
            fallback()
        }
    }

    private fun isAppLink(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme in APP_SCHEMES) {
            return true
        }
        val host = uri.host?.lowercase() ?: return false
        return (scheme == "http" || scheme == "https") && (host == APP_HOST || host.endsWith(".$APP_HOST"))
    }

    private fun isSamePage(url: String, pageUrl: String?): Boolean {
        if (pageUrl == null) {
            return false
        }
        return url.substringBefore('#').trimEnd('/') == pageUrl.substringBefore('#').trimEnd('/')
    }

    private fun startOutside(context: Context, uri: Uri, newTask: Boolean): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (newTask || context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
