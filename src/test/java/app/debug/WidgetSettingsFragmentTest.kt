/*
 * Tests for the widget settings page. The first test makes the shadow AppWidgetManager report that
 * pinning is supported and expects a pin row above the update interval choices; tapping that row
 * adds one medium widget, shows a toast and logs a usage event. It then picks an interval and
 * reads it back through FlipboardWidgetManager. The second test leaves pinning unsupported,
 * expects the pin row to be missing, and expects NEVER as the interval when none was chosen.
 */
package app.debug

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import flipboard.test.SettingsTest
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetSettingsFragmentTest : SettingsTest() {

    @Test
    fun pinsTheMediumWidgetAndSavesTheInterval() {
        val widgets = AppWidgetManager.getInstance(app)
        // Pin support must be set before the page opens, because the page reads it when it builds
        // its rows.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        val settings = openSettings()
        settings.tap("Widget")
        // The interval header and its five choices follow the pin row in this order.
        assertEquals(listOf("Add widget to home screen", "Update interval", "Never", "Every 30 minutes", "Every hour", "Every 12 hours", "Once a day"), settings.page().titles())

        settings.tap("Add widget to home screen")
        // Exactly one widget id must exist for the medium provider after the pin request.
        assertEquals(1, widgets.getAppWidgetIds(ComponentName(app, FlipboardWidgetMedium::class.java)).size)
        assertEquals("Widget added to your home screen", ShadowToast.getTextOfLatestToast())
        waitFor(what = "pin usage") { usage("enter").any { it.str("type") == "pin_widget_to_home" } }

        settings.tap("Every hour")
        assertEquals(FlipboardWidgetManager.Companion.UpdateInterval.HOUR, FlipboardWidgetManager.getUpdateInterval())
    }

    @Test
    fun launchersThatCannotPinGetNoPinRow() {
        val settings = openSettings()
        settings.tap("Widget")
        // Without pin support, the interval header becomes the first row.
        assertEquals("Update interval", settings.page().titles().first())
        assertEquals(FlipboardWidgetManager.Companion.UpdateInterval.NEVER, FlipboardWidgetManager.getUpdateInterval())
    }
}
