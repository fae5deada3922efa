/*
 * Follows the local news flow from home. With location supported and first launch done, home shows
 * the local topics prompt, and accepting it requests coarse location. Once the permission is
 * granted, home starts the local TV screen. That screen must request the user's lists and fill its
 * location spinner. Choosing another spinner entry relaunches the same activity and saves index 1.
 */
package flipboard.activities

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.test.HomeTest
import helpers.LocalTvPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FlipboardLocalTvActivityTest : HomeTest() {

    @Test
    fun acceptedLocalNewsPromptOpensTheLocalFeedAndAnotherLocationRelaunchesIt() {
        // Declares location support so that home offers the prompt.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        manager.setFirstLaunchDone()
        val home = open<HomeCarouselActivity>(launchApp()).get()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.local_topics_prompt), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor(what = "permission request") { shadowOf(home).lastRequestedPermission != null }
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // Robolectric doesn't call onRequestPermissionsResult itself, so the grant is recorded
        // first and the callback is delivered by hand.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val local = open<FlipboardLocalTvActivity>(nextStarted()).get()
        val spinner = local.findViewById<Spinner>(R.id.flipboard_tv_location_spinner)
        // More than one entry, so index 1 exists; a non-null selectedView means the spinner has
        // been laid out.
        waitFor(what = "local sections") { spinner.adapter != null && spinner.adapter.count > 1 && spinner.selectedView != null }
        assertTrue(server.requests("social/getMyFlipboardLists").isNotEmpty())

        // false selects without animating.
        spinner.setSelection(1, false)
        waitFor(what = "relaunch") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(FlipboardLocalTvActivity::class.java.name, nextStarted().component!!.className)
        // The chosen index is saved before the relaunch.
        assertEquals(1, LocalTvPrefs.savedIndex())
    }
}
