/*
 * Checks the toolbar's GAM debug-menu entry on the detail screen, which a preference turns on.
 * detailToolbar opens a topic feed in SectionActivity and waits for the item and the section
 * title. It then opens the item, builds the started DetailActivity and returns that activity's
 * toolbar. Taps are read back from the ad unit paths that MobileAds records for debug menu
 * requests.
 */
package flipboard.gui.actionbar

import com.google.android.gms.ads.MobileAds
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.gui.section.openItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.IdRes

@RunWith(RobolectricTestRunner::class)
class DfpDebugMenuTest : AppTest() {

    private fun detailToolbar(topic: String, itemId: String): FLToolbar {
        val id = "flipboard/topic%2F$topic"
        val host = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup().get()
        val section = FlipboardManager.instance.user.sectionById(id)
        SectionFetcher.fetch(section, false)
        // The title is awaited as well, so the detail toolbar is built only after the section's
        // meta has loaded.
        waitFor(what = "$topic feed") { section.findItemById(itemId) != null && section.meta.title != null }
        openItem(section.findItemById(itemId)!!.toValidItem()!!, section, 0, null, host, false, null, "layout")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        return detail.findViewById(flipboard.app.R.id.toolbar)
    }

    @Test
    fun debugMenuOpensForTheSectionsGamUnitWhenTurnedOn() {
        PreferenceStore.main().edit().putBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", true).commit()
        // Cleared so the recorded list holds only the ad unit from this one tap.
        MobileAds.debugMenuRequests.clear()
        val toolbar = detailToolbar("technology", "tech-1")
        toolbar.menu.performIdentifierAction(IdRes.dfp_debug, 0)
        // The technology section's tap must ask for exactly its own unit path.
        assertEquals(listOf("/6499/flipboard/technology"), MobileAds.debugMenuRequests.toList())

        // The space section has no unit, so its toolbar must have no debug entry at all.
        assertNull("no unit, no entry", detailToolbar("space", "space-2").menu.findItem(IdRes.dfp_debug))
        // Removing the preference keeps it from affecting other tests.
        PreferenceStore.main().edit().remove("pref_key_enable_dfp_debug_menu_in_toolbar").commit()
    }
}
