/*
 * Tests opening an authorize link as a signed-in user. openLink passes the link intent to the URL
 * handler, which must forward it to GenericFragmentActivity. It then opens that activity and
 * returns the upper-cased title of the dialog it shows. The first opening must authorize the token
 * once on the server; a second opening of the same link must show the failure title even though
 * the request is sent again.
 */
package app.feedui

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import flipboard.activities.GenericFragmentActivity
import flipboard.service.FlipboardUrlHandler
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import res.StringRes

@RunWith(RobolectricTestRunner::class)
class AuthorizeTokenFragmentTest : HomeTest() {

    /**
     * Upper-casing makes the comparison independent of how the title text is cased, and each
     * caller compares it with an upper-cased resource.
     */
    private fun dialogTitle(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()?.uppercase()

    /** Opens the link as the system delivers it and returns the title of the dialog the page shows. */
    private fun openLink(): String {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://authorize?token=tv-code-7"))
        // The handler is only set up; the page it forwards to is then read from the started
        // intents.
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup()
        val page = nextStarted()
        assertEquals(GenericFragmentActivity::class.java.name, page.component!!.className)
        // Clearing old dialogs stops the wait from matching the dialog of an earlier openLink
        // call.
        ShadowDialog.reset()
        open<GenericFragmentActivity>(page)
        waitFor(what = "authorize dialog") { dialogTitle() != null }
        return dialogTitle()!!
    }

    @Test
    fun signedInUserAuthorizesALinkTokenOnce() {
        signIn("mara")
        manager.setFirstLaunchDone()
        assertEquals(app.getString(StringRes.authorize_success_title).uppercase(), openLink())
        // The server stores authorized tokens as pairs, and their second values must be exactly
        // the one token.
        assertEquals(listOf("tv-code-7"), server.read { s -> s.authorizedTokens.map { it.second } })

        assertEquals(app.getString(StringRes.authorize_failed_title).uppercase(), openLink())
        // Two requests show that the second opening reached the server and was refused there.
        assertEquals(2, server.requests("flipboard/authorizeToken").size)
    }
}
