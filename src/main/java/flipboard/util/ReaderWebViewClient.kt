package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.FeedItem
import flipboard.service.FlipboardUrlHandler

/**
 * The web view client of the article reader. Web links load in place; app links
 * (`flipboard://…`) are handled by the app, and links for other apps (store, phone, maps…) go to
 * those apps. It works out where the article itself starts in the page history (after any
 * redirects) and reports it through [onPageDepthChanged].
 */
open class ReaderWebViewClient(
    protected val activity: Activity,
    protected val sectionId: String?,
    protected val feedItem: FeedItem?
) : WebViewClient() {

    /** Hears the reader going back past the article's first page. */
    interface ReaderCallback {
        fun onBackToStart()
    }

    @JvmField
    protected var readerCallback: ReaderCallback? = null

    /** The reader's logger; subclasses log page events with it. */
    @JvmField
    protected val logger: Logger = Logger.create("reader")

    private var startFound = false
    private var startIndex = 0

    fun setReaderCallback(callback: ReaderCallback?) {
        readerCallback = callback
    }

    /** [pageDepth] is the history index of the article's first page. */
    open fun onPageDepthChanged(pageDepth: Int) {}

    /** The page handed off to the app and there is nothing left to show. */
    open fun onCloseRequested() {}

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = handleUrl(view, request.url)

    @Deprecated("Used below API 24")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(view, Uri.parse(url))

    private fun handleUrl(view: WebView, uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        return when {
            scheme == "http" || scheme == "https" || scheme == "about" || scheme == "data" -> false
            scheme == "flipboard" -> {
                FlipboardUrlHandler.handleUrl(activity, uri, "reader", null)
                if (!view.canGoBack()) onCloseRequested()
                true
            }
            // FLWebView.EXTERNAL_SCHEMES, mailto and any other app's scheme
            else -> {
                openExternally(uri)
                true
            }
        }
    }

    private fun openExternally(uri: Uri) {
        val intent = if (uri.scheme == "intent") {
            try {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    // As in a browser, a page reaches only screens that take browser links.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } catch (e: java.net.URISyntaxException) {
                return
            }
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.debug("no app for %s", uri)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (!startFound) {
            startFound = true
            startIndex = view.copyBackForwardList().currentIndex
            onPageDepthChanged(startIndex)
        }
    }

    /** Tells the callback when the page itself (a script) went back before the article's start. */
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        if (startFound && view.copyBackForwardList().currentIndex < startIndex) {
            readerCallback?.onBackToStart()
        }
    }
}
