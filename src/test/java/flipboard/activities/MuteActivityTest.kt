/*
 * Runs the mute list end to end against the test server. A muted source is placed in the server's
 * user state, author mutes are added through the user, and the settings row opens MuteActivity
 * with the intent that settings started for a result. Unchecking rows and pausing the screen sends
 * the unmutes, and passing the result back to settings updates the count in the row's summary.
 * serverMutes() reads both lists from account 101's state, so each step can wait for the server to
 * catch up.
 */
package flipboard.activities

import android.app.Activity
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import flipboard.model.UserState
import flipboard.test.SettingsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resources.IdRes

@RunWith(RobolectricTestRunner::class)
class MuteActivityTest : SettingsTest() {

    /**
     * Builds a muted author on the flipboard service; the server comparison uses only the ID, and
     * the display name is the text the list shows.
     */
    private fun author(id: String, name: String) = UserState.MutedAuthor().apply {
        serviceName = "flipboard"; authorID = id; authorDisplayName = name
    }

    /**
     * Returns a pair of muted source domains and muted author IDs, both read from account 101's
     * stored state inside server.read.
     */
    private fun serverMutes(): Pair<List<String>, List<String>> = server.read { s ->
        val data = s.accounts["101"]!!.stateData
        data.getAsJsonArray("mutedSourceDomains").map { it.asString } to
            data.getAsJsonArray("mutedAuthors").map { it.asJsonObject["authorID"].asString }
    }

    @Test
    fun uncheckedSourcesAndAuthorsAreUnmutedOnLeaving() {
        // A source muted elsewhere comes with the user state that signing in loads.
        server.edit { s -> s.accounts["101"]!!.stateData.getAsJsonArray("mutedSourceDomains").add("loud.example") }
        signIn("mara")
        waitFor(what = "user state") { "loud.example" in manager.user.getUserState().state.data.mutedSourceDomains }
        manager.user.muteAuthors(listOf(author("u7", "zoe writes"), author("u8", "Adam Reports")))
        // Author mutes reach the server asynchronously, hence the wait; the expected pair is the
        // one source plus both author IDs in the order they were added.
        waitFor(what = "mutes on the server") { serverMutes() == listOf("loud.example") to listOf("u7", "u8") }

        val settings = openSettings()
        assertEquals("2 muted authors", settings.page().row<androidx.preference.Preference>("Muted authors").summary)
        settings.tap("Muted authors")
        val intent = shadowOf(settings).nextStartedActivityForResult
        // setup() brings the screen to resumed with the intent that settings started, so its
        // result can later be routed back.
        val controller = Robolectric.buildActivity(MuteActivity::class.java, intent.intent).setup()
        val mute = controller.get()
        val list = mute.findViewById<ListView>(IdRes.ig)
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // Headers come before their rows, sources before authors, and the two authors are listed
        // in the opposite order to how they were muted; each row's text is read from the first id
        // and falls back to the second.
        assertEquals(listOf("Muted sources", "loud.example", "Muted authors", "Adam Reports", "zoe writes"),
            rows.map { (it.findViewById<TextView>(IdRes.ei) ?: it.findViewById(IdRes.y0)).text.toString() })

        // Rows 1 and 4 are the seeded source and the second muted author; clicking their
        // checkboxes unchecks them.
        rows[1].findViewById<CheckBox>(IdRes.O1).performClick()
        rows[4].findViewById<CheckBox>(IdRes.O1).performClick()
        // Unmutes are sent on leaving, so the screen is paused before waiting for the server.
        controller.pause()
        // What remains is no sources and only u8, the author whose box stayed checked.
        waitFor(what = "unmutes on the server") { serverMutes() == emptyList<String>() to listOf("u8") }
        assertEquals(Activity.RESULT_OK, shadowOf(mute).resultCode)

        // Hands the mute screen's result code to settings as the answer to the request it started,
        // which is what makes the summary refresh.
        shadowOf(settings).receiveResult(intent.intent, shadowOf(mute).resultCode, null)
        assertEquals("1 muted author", settings.page().row<androidx.preference.Preference>("Muted authors").summary)
    }
}
