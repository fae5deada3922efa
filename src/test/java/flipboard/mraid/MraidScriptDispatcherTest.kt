package flipboard.mraid

import android.webkit.WebView
import flipboard.activities.SectionActivity
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MraidScriptDispatcherTest : AppTest() {

    @Test
    fun loadedAdHearsReadyAndStateChanges() {
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, "flipboard/topic%2Fnews", "test", null, null, false, null)).setup().get()
        val ad = MraidView(activity)
        var loaded = false
        ad.setMraidViewLoaded { loaded = true }
        ad.loadScript("<div id=\"ad\">Quiet desks</div>", false)
        // The view must hold exactly one WebView child, otherwise single() fails.
        val web = (0 until ad.childCount).map { ad.getChildAt(it) }.filterIsInstance<WebView>().single()
        val client = shadowOf(web).webViewClient
        // Robolectric's WebView does not load pages, so the finish callback is called by hand.
        client.onPageFinished(web, "about:blank")
        assertTrue(loaded)
        assertEquals("mraid.fireReadyEvent()", shadowOf(web).lastEvaluatedJavascript)
        assertEquals(MraidView.State.DEFAULT, ad.lastState)

        assertTrue(client.shouldOverrideUrlLoading(web, "mraid://expand"))
        assertEquals("mraid.fireStateChangeEvent(\"expanded\")", shadowOf(web).lastEvaluatedJavascript)
        assertTrue(client.shouldOverrideUrlLoading(web, "mraid://close"))
        // close brings the state back to DEFAULT after the expand.
        assertEquals(MraidView.State.DEFAULT, ad.lastState)
    }
}
