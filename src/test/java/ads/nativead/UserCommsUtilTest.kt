/*
 * Drives showUserComm on a user comm fetched through the flap client and presses the alert
 * dialog's positive button. With a value action, the accepted placement goes to the ValueListener
 * and no activity starts. With a url action, a view intent is launched. Both tests then wait for
 * the user_comm usage events the server records for the accept.
 */
package ads.nativead

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import flipboard.model.UserCommsItem
import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserCommsUtilTest : AppTest() {

    /**
     * Built lazily, so an Activity is created only when a test shows a dialog. setup() takes it
     * through create to resume so the dialog can attach.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun acceptingADialogHandsItsActionToTheCallerAndIsCounted() {
        val notice = fetch("ngl_opt_in_prompt")
        var accepted: String? = null
        notice.showUserComm(activity, listener = object : ValueListener {
            override fun onValue(adPlacement: String?, messageCode: Int?) {
                accepted = adPlacement
            }
        })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the posted click handling and listener callbacks before the
        // assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("enable_ngl", accepted)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The exit event with target accept marks the positive button, and an enter event for the
        // same comm is expected as well.
        waitFor(what = "usage") { usage("exit").any { it["target_id"]?.asString == "accept" } }
        assertTrue(usage("enter").any { it["item_type"].asString == "ngl_opt_in_prompt" })
    }

    @Test
    fun aWebActionOpensTheBrowser() {
        // Replaces the prompt's accept action on the server with a url action before the item is
        // fetched, so the fetched item carries it.
        server.edit { s ->
            val action = JsonObject().apply { addProperty("type", "url"); addProperty("value", "{base}pages/help") }
            s.userComms.first { it["id"].asString == "ngl_opt_in_prompt" }.add("acceptButtonAction", action)
        }
        fetch("ngl_opt_in_prompt").showUserComm(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The expected URL shows {base} resolved to the server and a navFrom=snackbar parameter
        // appended to the action's value.
        assertEquals(server.baseUrl + "pages/help?navFrom=snackbar", opened.dataString)
        waitFor(what = "usage") { usage("exit").any { it["target_id"]?.asString == "accept" } }
    }

    /**
     * Subscribes and polls until the item arrives. The error callback throws an AssertionError
     * carrying the cause.
     */
    private fun fetch(id: String): UserCommsItem {
        var item: UserCommsItem? = null
        FlipboardManager.instance.flapClient.getUserCommsById(id).subscribe({ item = it }, { throw AssertionError(it) })
        waitFor(what = "notice $id") { item != null }
        return item!!
    }

    /**
     * Keeps usage events in the user_comm category with the given action and returns their
     * event_data objects for field checks.
     */
    private fun usage(action: String) = server.usageEvents()
        .filter { it["event_category"]?.asString == "user_comm" && it["event_action"]?.asString == action }
        .map { it["event_data"].asJsonObject }
}
