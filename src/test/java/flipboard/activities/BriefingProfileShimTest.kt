/*
 * Launches the shim activity by explicit class name, as an outside app would, and follows where it
 * forwards. With no page_type extra it opens the profile screen holding its PROFILE fragment. With
 * page_type 1 it opens a generic fragment screen titled and populated as connected accounts.
 */
package flipboard.activities

import android.content.Intent
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BriefingProfileShimTest : HomeTest() {

    private fun shim(pageType: Int?): Intent {
        val intent = Intent().setClassName(app, BriefingProfileShim::class.java.name)
        // null leaves the extra out entirely rather than sending a default.
        pageType?.let { intent.putExtra("page_type", it) }
        // Resolving the explicit intent through the package manager shows that the manifest
        // declares the shim.
        assertEquals(BriefingProfileShim::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val shim = Robolectric.buildActivity(BriefingProfileShim::class.java, intent).setup().get()
        // The shim starts the real screen and finishes during setup.
        assertTrue(shim.isFinishing)
        return nextStarted()
    }

    @Test
    fun companionAppOpensProfileOrConnectedAccounts() {
        signIn("mara")
        val profile = open<ProfileActivity>(shim(null)).get()
        assertEquals("PROFILE", profile.supportFragmentManager.fragments.single().tag)

        val accounts = open<GenericFragmentActivity>(shim(1)).get()
        assertEquals(app.getString(flipboard.app.R.string.connected_accounts), accounts.getToolbar()!!.title.toString())
        assertTrue(accounts.supportFragmentManager.fragments.single() is GenericFragmentActivity.ConnectedAccountsFragment)
    }
}
