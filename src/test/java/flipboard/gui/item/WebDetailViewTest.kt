/*
 * Tests the web article view inside DetailActivity for technology items. openDetail fetches the
 * technology topic, waits until the item is present and AppConfig has a positive web-view error
 * wait, and then builds the activity. The tests drive the shadow web view directly. Finishing a
 * page injects the Readability script, whose callback enables reader mode. Idling the main looper
 * brings up the slow-load snackbar. Toolbar menu items start intents or send requests, and intent:
 * links are started only in a browsable form.
 */
package flipboard.gui.item

import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.ReaderFragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebDetailViewTest : AppTest() {

    private fun openDetail(itemId: String): ActivityController<DetailActivity> {
        val id = "flipboard/topic%2Ftechnology"
        val section: Section = FlipboardManager.instance.user.sectionById(id)
        SectionFetcher.fetch(section, false)
        // The config part matters to the slow-load test, which idles for that wait plus 100 ms.
        waitFor(what = "feed and config") { section.findItemById(itemId) != null && AppConfig.get().getWebViewErrorWaitDurationMs() > 0 }
        return Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.createIntent(app, itemId, id, "layout")).setup()
    }

    private fun webView(activity: DetailActivity): WebView = activity.findViewById(R.id.web_view)

    private fun menuItem(activity: DetailActivity, id: Int) = activity.findViewById<FLToolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun readerModeShowsTheExtractedArticleAndBackWalksHistory() {
        val activity = openDetail("tech-2").get()
        val web = webView(activity)
        val item = FlipboardManager.instance.user.sectionById("flipboard/topic%2Ftechnology").findItemById("tech-2")!!
        // Opening the item loads its source URL and installs a chrome client.
        assertEquals(item.sourceURL, shadowOf(web).lastLoadedUrl)
        assertNotNull(shadowOf(web).webChromeClient)

        // Reporting the page as finished must make the client evaluate the Readability extraction
        // script.
        shadowOf(web).webViewClient.onPageFinished(web, item.sourceURL)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("new Readability("))
        // Answering the script with a payload whose url matches the page makes the reader mode
        // item enabled.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(
            """{"payload":{"url":"${item.sourceURL}","document":{"title":"Folding phones","content":"<p>Hinges.</p>"}}}""")
        val reader = menuItem(activity, R.id.reader_mode)
        assertTrue(reader.isEnabled)
        activity.findViewById<FLToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.reader_mode, 0)
        // Idling runs the pending fragment transaction that shows the ReaderFragment.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("reader_view_fragment") is ReaderFragment)

        // Two history entries let back go back in the web view instead of leaving the screen.
        shadowOf(web).pushEntryToHistory(item.sourceURL)
        shadowOf(web).pushEntryToHistory("${item.sourceURL}#next")
        // Back presses less than 400 ms of uptime apart count as one; a test's uptime starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        activity.onBackPressed()
        // One press must cause exactly one goBack, and the activity must stay open.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun slowPageOffersWifiSettingsAndReportsTheSnackbar() {
        val activity = openDetail("tech-3").get()
        // Idling 100 ms past the configured error wait lets the slow-load timer fire; a 5000 ms
        // wait would idle 5100 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.get().getWebViewErrorWaitDurationMs() + 100))
        val bar = findSnackbar(activity.window.decorView as android.view.ViewGroup)
        assertNotNull("slow-load snackbar shown", bar)
        // The snackbar's action must open Wi-Fi settings.
        bar!!.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        waitFor(what = "snackbar usage") {
            // At least two user_comm usage events must name the slow-load snackbar.
            server.usageEvents().count { it.get("event_category")?.asString == "user_comm" && it.toString().contains("article_slow_to_load_snackbar") } >= 2
        }
    }

    @Test
    fun itemMenuViewsOnWebAndMarksUnread() {
        val activity = openDetail("tech-1").get()
        val toolbar = activity.findViewById<FLToolbar>(R.id.toolbar)
        assertNotNull(menuItem(activity, R.id.share_link))
        assertNotNull(menuItem(activity, R.id.source))
        // The source item views the article on the web through an ACTION_VIEW intent.
        toolbar.menu.performIdentifierAction(R.id.source, 0)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        toolbar.menu.performIdentifierAction(R.id.mark_unread, 0)
        // The unread flag may arrive as a query field or a form field, so both are concatenated
        // before the check.
        waitFor(what = "mark unread request") { server.requests("social/markRead").any { (it.query["unread"].orEmpty() + it.form["unread"].orEmpty()).contains("true") } }
    }

    @Test
    fun intentLinksOfThePageReachOnlyBrowsableScreens() {
        val activity = openDetail("tech-1").get()
        val web = webView(activity)
        // The string overload of shouldOverrideUrlLoading is deprecated but is the one driven
        // here.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web,
            "intent:#Intent;component=flipboard.app/flipboard.activities.UpdateAccountActivity;S.name=x;end"))
        // The intent: URL naming an internal activity is taken by the client. It is started
        // without its component and with the browsable category, so only screens that accept
        // browsable links can receive it.
        val opened = shadowOf(activity).nextStartedActivity
        assertNull(opened.component)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    /**
     * Depth-first search of the view tree that returns the first SnackbarLayout found, or null.
     */
    private fun findSnackbar(group: android.view.ViewGroup): android.view.View? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is Snackbar.SnackbarLayout) return child
            if (child is android.view.ViewGroup) findSnackbar(child)?.let { return it }
        }
        return null
    }
}
