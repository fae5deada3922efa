/*
 * Runs with the internal build application, goes from settings through Tools to the page template
 * gallery, and checks that the gallery's list has one row per PageTemplates entry and that the
 * first row renders. The gallery activity is started from the intent that settings started.
 */
package flipboard.activities

import android.widget.ListView
import flipboard.gui.section.PageTemplates
import flipboard.test.InternalBuildApp
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.IdRes

@RunWith(RobolectricTestRunner::class)
@Config(application = InternalBuildApp::class)
class DebugLayoutActivityTest : SettingsTest() {

    @Test
    fun toolsOpenTheGalleryOfEveryPageTemplate() {
        val settings = openSettings()
        settings.tap("Tools")
        settings.tap("Page template gallery")
        val gallery: DebugLayoutActivity = start(shadowOf(settings).nextStartedActivity)
        val list = gallery.findViewById<ListView>(IdRes.template_list)
        // The emptiness check keeps the count comparison and getView(0) from passing without
        // testing anything.
        assertTrue(PageTemplates.templates.isNotEmpty())
        assertEquals(PageTemplates.templates.size, list.adapter.count)
        // Row 0 must render when no recycled view is passed.
        assertNotNull(list.adapter.getView(0, null, list))
    }
}
