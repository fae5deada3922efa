/*
 * Places a medium home-screen widget through Robolectric's shadow AppWidgetManager and follows it
 * from its first broadcasts to a drawn story. One post on the fake server is marked nsfw first.
 * The test then checks that the default section's updater offers only non-nsfw, non-album stories
 * with images, none of them the marked one. It also checks that the widget shows the first story's
 * title and an image.
 */
package widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import flipboard.app.R
import flipboard.util.ImageManager
import flipboard.test.AppTest
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.WidgetAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetUpdaterTest : AppTest() {

    @Test
    fun placedWidgetShowsTheNewestImageStoryOfCoverStories() {
        // Takes the first item of type post on the fake server and keeps its id.
        val hidden = server.read { s -> s.items.values.first { it.type == "post" } }.id
        // Marking it nsfw lets the last item assertion show that such stories are left out.
        server.edit { it.items.getValue(hidden).nsfw = true }
        useThisAppInPicasso()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = ComponentName(app, FlipboardWidgetMedium::class.java) })

        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_medium)

        // Loading and refresh are both broadcast; once refresh has appeared, their order can be
        // checked.
        waitFor(what = "refresh broadcast") { actions().contains(WidgetAction.Action.ACTION_WIDGET_REFRESH.keyValue) }
        // Loading must be the first of the two filtered actions sent.
        assertEquals(WidgetAction.Action.ACTION_WIDGET_LOADING.keyValue, actions().first())
        val sent = shadowOf(app).broadcastIntents.last { it.action == WidgetAction.Action.ACTION_WIDGET_REFRESH.keyValue }
        // The refresh must name exactly the one widget that was created, and nothing else.
        assertEquals(listOf(id), sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())

        // Reads the stories the default section's updater now holds; the widget is drawn from
        // these.
        val items = FlipboardWidgetManager.instance.getUpdater(FlipboardWidgetManager.DEFAULT_SECTION_ID).getWidgetItems()
        assertTrue(items.isNotEmpty())
        // Every story must have an image, an nsfw value of 0 and no album.
        assertTrue(items.all { it.availableImage != null && it.nsfw == 0 && !it.isAlbum })
        assertFalse(items.any { it.id == hidden })

        // The view is read anew on each pass so the check sees the widget's latest content.
        waitFor(what = "widget redrawn") {
            widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title).text.toString() == items.first().title
        }
        // The image is loaded separately through Picasso, so it is waited for on its own after the
        // title.
        waitFor(what = "story image") { widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_image).drawable != null }
    }

    /**
     * Picasso hands widget images to the AppWidgetManager of the context it was built with: the app of the first
     * test of this JVM that touched ImageManager. A device has one app, so Picasso is rebuilt on this test's.
     */
    private fun useThisAppInPicasso() {
        // Replaces Picasso's private static singleton by reflection with an instance built on this
        // test's app and the app's OkHttp client.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }
            .set(null, Picasso.Builder(app).downloader(OkHttp3Downloader(ImageManager.okHttpClient)).build())
    }

    /**
     * Keeps only loading and refresh broadcasts, in the order sent, so other broadcasts cannot
     * affect the order checks.
     */
    private fun actions() = shadowOf(app).broadcastIntents.map { it.action }
        .filter { it == WidgetAction.Action.ACTION_WIDGET_LOADING.keyValue || it == WidgetAction.Action.ACTION_WIDGET_REFRESH.keyValue }
}
