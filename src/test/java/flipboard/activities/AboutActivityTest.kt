/*
 * Checks the About screen reached from the settings hub. It must show the version and device id,
 * its terms link must start an intent carrying the terms URL, and a long press on the partner ads
 * entry must open a preference screen. Ticking the ad debug menu preference there stores the flag
 * and shows a dialog. When enable_ads_partner_settings is fetched as false, the long press is not
 * handled and nothing starts. After each test the fetched remote values are cleared and fetched
 * again so the flag doesn't leak.
 */
package flipboard.activities

import android.content.Intent
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import app.debug.FlintDebugFragment
import app.experiments.RemoteConfigFlags
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.AppConfig
import flipboard.test.SettingsTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.IdRes

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest : SettingsTest() {

    @After
    fun backToNoRemoteValues() {
        // A null map drops the values a test set, and the fetch that follows applies that.
        FirebaseRemoteConfig.getInstance().setFetchedValues(null)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    private fun openAbout(): AboutActivity {
        val hub = openSettings()
        hub.tap("About")
        val intent = shadowOf(hub).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        return start(intent)
    }

    /**
     * Matches whether the URL travels as the intent's data or as any extra's string value.
     */
    private fun Intent.carries(value: String) =
        dataString == value || extras?.keySet().orEmpty().any { extras!!.get(it)?.toString() == value }

    @Test
    fun showsTheBuildAndOpensLinksAndPartnerAdsSettings() {
        val about = openAbout()
        assertTrue(about.findViewById<TextView>(IdRes.version).text.endsWith(manager.versionName.toString()))
        assertEquals(manager.udid, about.findViewById<TextView>(IdRes.udid).text.toString())

        about.findViewById<android.view.View>(IdRes.terms).performClick()
        // Lets the click's queued work run before the started intent is read.
        idle()
        assertTrue(nextStarted().carries(AppConfig.getInstance().termsOfUseURLString))

        assertTrue(about.findViewById<android.view.View>(IdRes.partner_ads).performLongClick())
        val partnerAds = nextStarted()
        assertEquals(PartnerAdsPreferenceActivity::class.java.name, partnerAds.component?.className)
        val page: PartnerAdsPreferenceActivity = start(partnerAds)
        val flint = page.supportFragmentManager.findFragmentById(IdRes.fragment_container) as FlintDebugFragment
        flint.findPreference<CheckBoxPreference>("pref_key_enable_dfp_debug_menu_in_toolbar")!!.performClick()
        idle()
        assertTrue(flipboard.service.PreferenceStore.main().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false))
        // Uppercased, so the title's case does not matter.
        assertEquals("GAM DEBUG MENU ENABLED", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString().uppercase())
    }

    @Test
    fun partnerAdsStayHiddenWhenTheRemoteFlagIsOff() {
        FirebaseRemoteConfig.getInstance().setFetchedValues(mapOf("enable_ads_partner_settings" to "false"))
        RemoteConfigFlags.fetchRemoteConfig()
        // The fetch completes asynchronously, so the flag is polled until it reads off.
        waitFor(what = "flag fetched") { !RemoteConfigFlags.isAdsPartnerSettingsEnabled() }
        val about = openAbout()
        assertFalse(about.findViewById<android.view.View>(IdRes.partner_ads).performLongClick())
        // An unhandled long press starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
