/*
 * Robolectric tests for the account settings page that a signed-in user reaches from the settings
 * hub. Each test signs in and then calls openAccountPage. That helper builds the preference
 * activity, waits for the root SettingsFragment, clicks its account row and waits for
 * MainSettingsFragment to take over the same container. Rows are found by their displayed title,
 * so the string resources decide which preference a test clicks. Results are read from intents
 * queued on the shadow application, from the shared FlipboardManager user and from the requests
 * and accounts the fake server recorded.
 */
package app.debug

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.test.SignedInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.IdRes
import res.StringRes

@RunWith(RobolectricTestRunner::class)
class MainSettingsFragmentTest : SignedInTest() {

    /**
     * Searches depth-first by displayed title and returns the first match in screen order. A
     * nested group is searched right after its own row is checked, so a category and a row inside
     * it with the same title resolve to the category. Returns null when nothing matches.
     */
    private fun PreferenceGroup.find(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val p = getPreference(i)
            if (p.title?.toString() == title) return p
            if (p is PreferenceGroup) p.find(title)?.let { return it }
        }
        return null
    }

    /** Settings, then its "Account" row, as a signed-in user reaches the page. */
    private fun openAccountPage(): MainSettingsFragment {
        // setup() drives the activity through create, start and resume so that its fragment
        // transactions can run. The fragment still appears later, which is why waitFor polls for
        // it.
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, Intent(app, FLPreferenceActivity::class.java)).setup().get()
        waitFor(what = "settings") { settings.supportFragmentManager.findFragmentById(IdRes.fragment_container) is SettingsFragment }
        val root = settings.supportFragmentManager.findFragmentById(IdRes.fragment_container) as SettingsFragment
        // The !! fails the test at once if the account row is missing, for example when no user is
        // signed in.
        root.preferenceScreen.find(app.getString(StringRes.account))!!.performClick()
        waitFor(what = "account page") { settings.supportFragmentManager.findFragmentById(IdRes.fragment_container) is MainSettingsFragment }
        return settings.supportFragmentManager.findFragmentById(IdRes.fragment_container) as MainSettingsFragment
    }

    /**
     * Resolves the string resource through the fragment and throws if no row has that title.
     */
    private fun MainSettingsFragment.row(title: Int) = preferenceScreen.find(getString(title))!!

    @Test
    fun rowsOpenTheAccountPages() {
        signIn()
        val page = openAccountPage()
        page.row(StringRes.section_one_title).performClick()
        // nextStartedActivity removes the intent it returns from the queue, so each click is
        // followed by exactly one read and the reads stay in click order.
        shadowOf(app).nextStartedActivity.let {
            assertEquals(GenericActivity::class.java.name, it.component?.className)
            // The -1 default makes a missing extra fail instead of matching a real type; this row
            // is expected to send type 1.
            assertEquals(1, it.getIntExtra("extra_type", -1))
        }
        page.row(StringRes.section_zero_title).performClick()
        // Only the extra is checked here; the expected value is 0, which the -1 default keeps
        // apart from a missing extra.
        assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("extra_type", -1))
        page.row(StringRes.section_two_title).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(GenericFragmentActivity::class.java.name, it.component?.className)
            assertEquals(GenericFragmentActivity.TYPE_CONNECTED_ACCOUNTS, it.getIntExtra(GenericFragmentActivity.EXTRA_TYPE, -1))
        }
    }

    @Test
    fun featureSwitchKeepsTheStateTheUserChose() {
        signIn()
        // The cast fails the test if the row with this title is not a switch.
        val switch = openAccountPage().row(StringRes.feature_toggle_title) as SwitchPreferenceCompat
        switch.performClick()
        assertTrue(switch.isChecked)
        assertTrue(FlipboardManager.instance.user.featureToggleEnabled)
        // A second openAccountPage builds a fresh activity and fragment, so this checks that the
        // switch is filled from the saved user state and not from the first page's widget.
        assertTrue(openAccountPage().row(StringRes.feature_toggle_title).let { (it as SwitchPreferenceCompat).isChecked })
    }

    @Test
    fun confirmedLogOutEndsTheSessionAndStartsOver() {
        signIn()
        openAccountPage().row(StringRes.log_out).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After logout the user's uid reads "0", and the test waits for that value.
        waitFor(what = "logged out") { FlipboardManager.instance.user.uid == "0" }
        assertTrue(FlipboardManager.instance.isFirstLaunch())
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(FirstLaunchCoverActivity::class.java.name, relaunch.component?.className)
        // Tests the CLEAR_TASK bit of the flags, so that the relaunch replaces the old task.
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The logout call reaches the server asynchronously, so the test polls for both the
        // recorded request and the account's signed-in flag.
        waitFor(what = "server logout") { server.requests("flipboard/logout").isNotEmpty() && !server.account("ann@example.com")!!.signedIn }
    }
}

