/*
 * Covers the in-app web page screen. The first test follows the About screen's terms link into a
 * generic fragment activity hosting a single WebPageFragment, and checks the URL it loaded. It
 * then drives that page's WebViewClient: a mailto link is consumed by starting a send-to intent,
 * while an https link is left to the WebView. Tearing the screen down must yield firstlaunch usage
 * events tagged "tos" for both enter and exit. The second test builds a web page intent for the
 * account help URL and expects a help button in the toolbar.
 */
package app.feedui

import android.content.Intent
import android.view.View
import android.webkit.WebView
import flipboard.activities.AboutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.app.R
import flipboard.service.AppConfig
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPageFragmentTest : AppTest() {

    @Test
    fun termsOpenInTheAppsWebPageAndOtherAppsGetTheirLinks() {
        // Until the config loads, the terms URL does not start with http.
        waitFor(what = "config") { AppConfig.get().termsOfUseURLString.startsWith("http") }
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.terms).performClick()
        val intent = shadowOf(about).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, intent.component?.className)

        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup()
        val page = screen.get().supportFragmentManager.fragments.filterIsInstance<WebPageFragment>().single()
        val web = page.requireView().findViewById<WebView>(R.id.web_page_webview)
        assertEquals(AppConfig.get().termsOfUseURLString, shadowOf(web).lastLoadedUrl)

        val client = shadowOf(web).webViewClient
        // true means the client consumed the link, here by starting the send-to intent read next.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:legal@example.com"))
        val mail = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // false lets the WebView load an ordinary web link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/terms/section-2"))

        // The full lifecycle runs so the exit event can be reported before the usage events are
        // polled.
        screen.pause().stop().destroy()
        waitFor(what = "first-launch usage") {
            // Loose match: category firstlaunch and a quoted "tos" anywhere in the event's JSON
            // text.
            val tos = server.usageEvents().filter { it.get("event_category")?.asString == "firstlaunch" && it.toString().contains("\"tos\"") }
            tos.any { it.get("event_action")?.asString == "enter" } && tos.any { it.get("event_action")?.asString == "exit" }
        }
    }

    @Test
    fun accountHelpPageGetsAHelpButton() {
        waitFor(what = "config") { AppConfig.get().accountHelpURLString.startsWith("http") }
        val intent = GenericFragmentActivity.createIntent(app, "", GenericFragmentActivity.TYPE_WEB_PAGE, "login")
            .putExtra(GenericFragmentActivity.EXTRA_URL, AppConfig.get().accountHelpURLString + "?user=mara")
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        // The button is found by its label anywhere in the toolbar's view tree.
        val button = findText(screen.getToolbarContainer()!!, screen.getString(R.string.help_button_label))
        assertTrue(button != null)
    }

    /**
     * Depth-first: checks each child and then descends into it, returning the first TextView whose
     * text equals text exactly, or null if none does.
     */
    private fun findText(group: android.view.ViewGroup, text: String): android.widget.TextView? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is android.widget.TextView && child.text.toString() == text) return child
            if (child is android.view.ViewGroup) findText(child, text)?.let { return it }
        }
        return null
    }
}
