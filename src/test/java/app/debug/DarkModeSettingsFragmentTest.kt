/*
 * Robolectric tests drive the Theme page of the settings hub. They open FLPreferenceActivity from
 * the intent its launch helper starts, tap rows by title, and check the saved DarkModeManager
 * mode, AppCompat's default night mode and which check box is ticked. A night-mode change
 * recreates the activity, so the first test waits for a new instance before reading rows again.
 * The second test checks that re-picking the current mode keeps the same instance. The default
 * night mode belongs to the whole process, so it is reset after each test.
 */
package app.debug

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import flipboard.preference.FLPreferenceActivity
import flipboard.test.SettingsTest
import flipboard.util.DarkModeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DarkModeSettingsFragmentTest : SettingsTest() {

    /**
     * A night-mode change recreates every activity AppCompat knows; those left behind by other tests in this JVM
     * belong to a looper that is gone, so they are forgotten before and after.
     */
    private fun forgetActivities() {
        // The field is private and static, so it is read by reflection with null as the receiver,
        // and the cast relies on it holding a mutable collection; if AppCompat renames the field,
        // getDeclaredField throws NoSuchFieldException.
        val field = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        (field.get(null) as MutableCollection<*>).clear()
    }

    @Before
    fun forgetActivitiesOfEarlierTests() = forgetActivities()

    @After
    fun backToTheDefaultNightMode() {
        forgetActivities()
        // Without this reset, the Dark choice of the first test would carry over to any later test
        // in the same JVM.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    private fun openHub(): ActivityController<FLPreferenceActivity> {
        FLPreferenceActivity.launch(app)
        // launch only records the start intent on the shadow application; building from
        // nextStartedActivity uses exactly that intent, and setup runs the activity up to resumed.
        return Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().also { idle() }
    }

    private fun FLPreferenceActivity.checked(): List<String> =
        page().rows().filterIsInstance<CheckBoxPreference>().filter { it.isChecked }.map { it.title.toString() }

    @Test
    fun pickedThemeIsSavedAppliedAndShownOnTheHub() {
        val hub = openHub()
        assertEquals("Light", hub.get().page().row<Preference>("Theme").summary)
        hub.get().tap("Theme")
        assertEquals(listOf("Light", "Dark", "System default", "Set by Battery Saver"), hub.get().page().titles())

        val before = hub.get()
        before.tap("Dark")
        assertEquals(DarkModeManager.Mode.DARK, DarkModeManager.getMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The old instance is kept so recreation is detected by identity: the controller's get
        // returns a different object once AppCompat has recreated the activity.
        waitFor(what = "recreated in dark") { hub.get() !== before }
        val settings = hub.get()
        assertEquals(listOf("Dark"), settings.checked())

        // Navigating up leaves the theme sub-page for the hub page, whose Theme row summary must
        // now read Dark.
        settings.onSupportNavigateUp()
        idle()
        assertEquals("Dark", settings.page().row<Preference>("Theme").summary)
    }

    @Test
    fun tappingTheCheckedModeKeepsIt() {
        val hub = openHub()
        val settings = hub.get()
        settings.tap("Theme")
        settings.tap("Light")
        assertEquals(listOf("Light"), settings.checked())
        // Tapping the mode that is already checked changes no night mode, so nothing is recreated
        // and the controller still holds the same instance.
        assertTrue(hub.get() === settings)
    }
}
