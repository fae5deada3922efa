/*
 * Tests FLToolbar inside a ProfileActivity, which is opened through HomeTest after the first
 * launch is marked done. The first test checks the profile screen's toolbar title, and that its up
 * button finishes the screen and starts HomeCarouselActivity. The second builds toolbars from
 * attribute sets, checking that the features attribute decides which child views exist and how
 * menu clicks pass through the added listeners. The last test draws a toolbar with the divider
 * enabled into a bitmap and expects the divider row to differ from the row above it.
 */
package flipboard.gui.actionbar

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import flipboard.activities.ProfileActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FLToolbarTest : HomeTest() {

    @Test
    fun profileToolbarShowsItsTitleAndGoesUpHome() {
        manager.setFirstLaunchDone()
        val screen = open<ProfileActivity>(Intent(app, ProfileActivity::class.java)).get()
        val toolbar = screen.findViewById<FLToolbar>(R.id.Ki)
        assertEquals(app.getString(R.string.d8), toolbar.title.toString())

        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(HomeCarouselActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun featureFlagsChooseTheViewsAndMenuClicksGoThroughTheListeners() {
        manager.setFirstLaunchDone()
        val activity = open<ProfileActivity>(Intent(app, ProfileActivity::class.java)).get()
        // With this features value, the toolbar is built with a loading indicator and no title
        // view, so setTitle leaves title null.
        val busyOnly = FLToolbar(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.features, "4").build())
        assertNull(busyOnly.titleView)
        assertNotNull(busyOnly.loadingIndicator)
        busyOnly.setTitle("ignored")
        assertNull(busyOnly.title)

        val plain = FLToolbar(activity, Robolectric.buildAttributeSet().build())
        // Without a features attribute there is no loading indicator: reading it throws rather
        // than returning null.
        assertTrue(runCatching { plain.loadingIndicator }.isFailure)

        var seen = ""
        plain.setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { seen += "outside"; true })
        // Added listeners run newest first, and each returns false so the next one still runs,
        // which gives "secondfirst". The listener from setOnMenuItemClickListener is never
        // reached, because "outside" never appears in seen.
        plain.addMenuItemClickListener { seen += "first"; false }
        plain.addMenuItemClickListener { seen += "second"; false }
        plain.addMenuItem(R.id.settings, "Settings")
        assertTrue(plain.menu.performIdentifierAction(R.id.settings, 0))
        assertEquals("secondfirst", seen)
        // Even with both added listeners declining, the settings item starts FLPreferenceActivity,
        // and the profile screen stays open.
        assertEquals(FLPreferenceActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(activity.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anEnabledDividerWithoutItsOwnColorIsDrawn() {
        manager.setFirstLaunchDone()
        val activity = open<ProfileActivity>(Intent(app, ProfileActivity::class.java)).get()
        val toolbar = FLToolbar(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.dividerEnabled, "true").build())
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        toolbar.layout(0, 0, 400, 100)
        val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
        toolbar.draw(Canvas(bitmap))
        // The divider is expected on the last row above the bottom padding. With a height of 100
        // and no padding, that is row 99, compared with row 98 at the middle column x=200.
        val dividerRow = 99 - toolbar.paddingBottom
        assertNotEquals(bitmap.getPixel(200, dividerRow - 1), bitmap.getPixel(200, dividerRow))
    }
}
