/*
 * Shows the YouTube embed page for the intent's video id in a WebView with JavaScript and
 * autoplay. After a recreation it restores the WebView's saved state instead of reloading. The
 * WebView is paused, resumed and destroyed along with the activity. Enter and exit usage events
 * are sent only when the intent asks for them.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.toolbox.usage.UsageEvent

/** Plays one YouTube video (`youtube_video_id`) in the embedded web player, full screen. */
class YouTubePlayerActivity : FlipboardActivity() {
    private var webView: WebView? = null
    private var startedAt = 0L

    override val pageName: String
        get() = "youtube_player"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        setToolbarHidden(true)
        super.onCreate(savedInstanceState)
        val videoId = intent.getStringExtra(EXTRA_VIDEO_ID)
        // A null or empty id closes the screen, since there is no page to load.
        if (videoId.isNullOrEmpty()) {
            finish()
            return
        }
        val view = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            // Lets the embed's autoplay start without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = WebChromeClient()
            // A WebViewClient keeps navigation inside this WebView instead of handing links to
            // another app.
            webViewClient = WebViewClient()
        }
        webView = view
        setContentView(view)
        // restoreState returns null when the bundle holds no usable state, and the page is then
        // loaded fresh.
        if (savedInstanceState == null || view.restoreState(savedInstanceState) == null) {
            view.loadUrl("https://www.youtube.com/embed/$videoId?autoplay=1&playsinline=1")
        }
        startedAt = System.currentTimeMillis()
        // Only on the first creation, so a recreation does not log a second enter.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_LOG_USAGE, false)) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, "youtube")
                .set(UsageEvent.CommonEventData.section_id, intent.getStringExtra(EXTRA_SECTION_ID))
                .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra(EXTRA_NAV_FROM))
                .set(UsageEvent.CommonEventData.filter, intent.getSerializableExtra(EXTRA_FILTER))
                .submit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onDestroy() {
        // isFinishing leaves out a destroy caused by recreation, so the exit is logged once, when
        // the screen really closes.
        if (isFinishing && startedAt > 0 && intent.getBooleanExtra(EXTRA_LOG_USAGE, false)) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, "youtube")
                .set(UsageEvent.CommonEventData.section_id, intent.getStringExtra(EXTRA_SECTION_ID))
                .set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startedAt)
                .submit()
        }
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_VIDEO_ID = "youtube_video_id"
        const val EXTRA_SECTION_ID = "sid"
        const val EXTRA_NAV_FROM = "flipboard_nav_from"
        const val EXTRA_FILTER = "flipboard_filter"
        const val EXTRA_LOG_USAGE = "log_usage"
    }
}
