/*
 * Exercises the WebChromeClient installed on an article's web view in DetailActivity.
 * articleWebView fetches the science topic, waits until both the item and a positive web-view
 * error wait from AppConfig are ready, and then builds the activity. One test checks that
 * JavaScript dialogs from one page are cancelled and reported as a block usage event, while a
 * dialog from another host is left to default handling. The other test covers onCreateWindow: a
 * link pop-up loads in the same view, a pop-up with no URL gets a transient web view whose
 * navigation lands in the original, and a remote config flag sends link pop-ups outside the app
 * instead.
 */
package flipboard.gui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewChromeClientTest : AppTest() {

    private fun articleWebView(): Pair<DetailActivity, WebView> {
        val id = "flipboard/topic%2Fscience"
        val section = FlipboardManager.instance.user.sectionById(id)
        SectionFetcher.fetch(section, false)
        // The config part of the wait keeps the activity from being built before AppConfig reports
        // a positive error wait.
        waitFor(what = "science feed") { section.findItemById("science-1") != null && AppConfig.get().getWebViewErrorWaitDurationMs() > 0 }
        val activity = Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.createIntent(app, "science-1", id, "layout")).setup().get()
        return activity to activity.findViewById(R.id.web_view)
    }

    @Test
    fun dialogsOfForeignPagesAreCancelledAndReported() {
        val (_, web) = articleWebView()
        val chrome = shadowOf(web).webChromeClient
        val alert = JsResult {}
        // True means the client took the alert. The cancelled result shows the alert was dismissed
        // rather than confirmed.
        assertTrue(chrome.onJsAlert(web, "https://ads.example.net/frame?id=7", "win!", alert))
        assertTrue(shadowOf(alert).wasCancelled())
        val prompt = JsPromptResult {}
        assertTrue(chrome.onJsPrompt(web, "https://ads.example.net/p", "name?", "", prompt))
        assertTrue(shadowOf(prompt).wasCancelled())
        val confirm = JsResult {}
        // False leaves the confirm dialog from this host to default handling, and its result stays
        // untouched.
        assertFalse(chrome.onJsConfirm(web, "https://www.flipboard.com/help", "sure?", confirm))
        assertFalse(shadowOf(confirm).wasCancelled())
        waitFor(what = "blocked dialog usage") {
            // The reported URL keeps the path but drops the query. Matching it directly before a
            // closing quote shows that ?id=7 was removed.
            server.usageEvents().any { it.get("event_action")?.asString == "block" && it.toString().contains("https://ads.example.net/frame\"") }
        }
    }

    @Test
    fun popUpsOpenInTheSameViewOrOutsideTheApp() {
        val (activity, web) = articleWebView()
        val chrome = shadowOf(web).webChromeClient
        // A link hit-test result with no resultMsg makes the client load the pop-up URL in the
        // same web view.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/popup"))
        assertTrue(chrome.onCreateWindow(web, false, true, null))
        assertEquals("https://example.com/popup", shadowOf(web).lastLoadedUrl)

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // An UNKNOWN hit gives no URL. The client must then hand a new web view back through this
        // transport message, and the handler records that the message arrived.
        val transport = web.WebViewTransport()
        var delivered = false
        val message = Message.obtain(Handler(Looper.getMainLooper()) { delivered = true; true }).apply { obj = transport }
        assertTrue(chrome.onCreateWindow(web, false, true, message))
        // Idling the main looper delivers the message to its target handler.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(delivered)
        val popup = transport.webView
        // The pop-up's first navigation must be loaded in the original web view, not in the
        // pop-up.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://example.com/captured")
        assertEquals("https://example.com/captured", shadowOf(web).lastLoadedUrl)

        // Setting open_popup_in_original_web_view to false makes a link pop-up open as an
        // ACTION_VIEW intent instead.
        FirebaseRemoteConfig.getInstance().setFetchedValues(mapOf("open_popup_in_original_web_view" to "false"))
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        shadowOf(Looper.getMainLooper()).idle()
        try {
            shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/outside"))
            chrome.onCreateWindow(web, false, true, null)
            // The view intent may be started from the activity or from the application, so both
            // are checked.
            val view = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https://example.com/outside", view.dataString)
        } finally {
            // Empty values and then null restore remote config for later tests, even when an
            // assertion above fails.
            FirebaseRemoteConfig.getInstance().setFetchedValues(emptyMap())
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
            shadowOf(Looper.getMainLooper()).idle()
            FirebaseRemoteConfig.getInstance().setFetchedValues(null)
        }
    }
}
