/*
 * Robolectric tests of the internal Tools page. Each test opens the settings hub, checks that the
 * internal sections are listed, enters Tools, and drives one group of rows through their dialogs.
 * Results are read from shared preferences, from static holders such as LocaleSettings,
 * SectionTemplates and CcpaConsent, from the latest dialog's title, and from activity intents
 * recorded by the shadows. The bug-tracker tests seed the stub server with a ticket carrying a
 * section document, then check that its number opens that section and that an unknown number only
 * shows a toast.
 */
package app.debug

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.google.gson.JsonObject
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.app.CcpaConsent
import flipboard.gui.section.SectionTemplates
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlapHosts
import flipboard.service.LocaleSettings
import flipboard.test.InternalBuildApp
import flipboard.test.SettingsTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.Ticket

@RunWith(RobolectricTestRunner::class)
@Config(application = InternalBuildApp::class)
class InternalToolsFragmentTest : SettingsTest() {

    @After
    fun unforceTemplate() {
        // forcedTemplate is static and outlives the test, so a Stacked override would otherwise
        // leak into later tests.
        SectionTemplates.forcedTemplate = null
    }

    /**
     * The containsAll check fails early if the hub lacks any internal section, and the class check
     * proves the tap reached InternalToolsFragment.
     */
    private fun openTools(): FLPreferenceActivity = openSettings().apply {
        assertTrue(page().titles().containsAll(listOf("Tools", "Edu & Hints", "Ads", "Labs", "Experiments", "Debug Logs")))
        tap("Tools")
        assertEquals(InternalToolsFragment::class.java, page().javaClass)
    }

    private fun dialogTitle(): String = latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    @Test
    fun serverToolsChangeTheBaseUrlTracingAndShowRequestLogs() {
        val settings = openTools()
        settings.tap("Flap base URL")
        // The URL is typed into the first child of the AlertDialog's custom frame, cast to
        // EditText.
        latestDialog().findViewById<EditText>(android.R.id.edit)
        ((latestDialog() as AlertDialog).findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText)
            .setText("https://staging.service.example/")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The positive button stores the typed URL unchanged under FlapHosts.PREF_KEY and then
        // shows a notice titled Flap base URL changed.
        assertEquals("https://staging.service.example/", manager.prefs.getString(FlapHosts.PREF_KEY, null))
        assertEquals("FLAP BASE URL CHANGED", dialogTitle().uppercase())

        assertFalse(InternalToolsFragment.isServerTracingEnabled())
        settings.tap("Force enable server tracing")
        assertTrue(InternalToolsFragment.isServerTracingEnabled())

        settings.tap("Request Logs")
        // The log screen is started from the settings activity, so its shadow, not the
        // application's, records the intent.
        val logs = shadowOf(settings).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, logs.component?.className)
    }

    @Test
    fun localeAppModeAndCrashTools() {
        val settings = openTools()
        settings.tap("Locale Override")
        latestDialog().choose("de_DE")
        assertEquals("de_DE", LocaleSettings.getLocaleOverride())
        assertEquals("de_DE", settings.page().row<Preference>("Locale Override").summary)
        assertEquals("LOCALE CHANGED", dialogTitle().uppercase())

        settings.tap("Application Mode Override")
        latestDialog().choose("Tablet")
        assertEquals("Tablet", manager.prefs.getString("pref_app_mode_override", null))
        assertEquals("APPLICATION MODE CHANGED", dialogTitle().uppercase())

        // The crash row throws. runCatching keeps the throwable, and generateSequence walks the
        // cause chain until cause is null, so last() is the innermost exception, whose message
        // must be "Test crash".
        val crash = runCatching { settings.tap("Test crash") }.exceptionOrNull()
        assertEquals("Test crash", generateSequence(crash) { it.cause }.last().message)
    }

    @Test
    fun bugTrackerIssueOpensItsSelectedSection() {
        // A minimal section document: toc_data gives the remote id, feed type and title, and items
        // holds one status item with id space-1.
        val selected = """{"toc_data":{"remoteid":"flipboard/topic%2Fspace","feedType":"topic","title":"Space"},
            "meta":{"title":"Space"},"items":[{"id":"space-1","type":"status","title":"A night launch"}]}"""
        // Ticket FL-7 is seeded with one JSON attachment, selectedSection.json, that carries the
        // document above.
        server.edit { s ->
            s.tickets.add(Ticket("FL-7", JsonObject().apply { addProperty("summary", "feed looks wrong") }, 0).apply {
                attachments.add(Ticket.Attachment("att-1", "selectedSection.json", "application/json", selected.toByteArray()))
            })
        }
        val settings = openTools()
        settings.tap("Jira Selected Section attachment viewer")
        // Spaces around 7 are typed on purpose; the test passes only if the padded number still
        // finds ticket FL-7.
        latestDialog().findViewById<EditText>(res.IdRes.jira_selected_section_attachment_dialog_edittext).setText(" 7 ")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The section opens after the attachment is fetched, so the test polls, peeking so the
        // intent stays queued for the next line.
        waitFor(what = "section opened") { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        // The opened section is found on the user under the issue number "7", with title and items
        // taken from the attachment.
        val section = manager.user.findSection("7")!!
        assertEquals("Space", section.title)
        assertEquals(listOf("space-1"), section.items.map { it.id })
    }

    @Test
    fun unknownIssueIsReported() {
        val settings = openTools()
        settings.tap("Jira Selected Section attachment viewer")
        // 404 matches no seeded ticket, so the outcome is an error toast and no started activity.
        latestDialog().findViewById<EditText>(res.IdRes.jira_selected_section_attachment_dialog_edittext).setText("404")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor(what = "error toast") { ShadowToast.getLatestToast() != null }
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun templateAndConsentOverrides() {
        val settings = openTools()
        settings.tap("Force section template (temporarily)")
        latestDialog().choose("Stacked")
        assertEquals("Stacked", SectionTemplates.forcedTemplate?.name)
        assertEquals("Stacked", settings.page().row<Preference>("Force section template (temporarily)").summary)

        settings.tap("Override enable CCPA consent")
        latestDialog().choose("Force enable")
        // The Force enable and Force disable choices decide what CcpaConsent.applies returns,
        // whatever it would report otherwise.
        assertTrue(CcpaConsent.applies())
        settings.tap("Override enable CCPA consent")
        latestDialog().choose("Force disable")
        assertFalse(CcpaConsent.applies())

        // commit writes synchronously, so the opt-out flag is stored before the Clear all consent
        // data row runs.
        app.getSharedPreferences("flipboard_settings", 0).edit().putBoolean("consent_ccpa_opted_out", true).commit()
        settings.tap("Clear all consent data")
        assertFalse(app.getSharedPreferences("flipboard_settings", 0).contains("consent_ccpa_opted_out"))
        assertEquals("CONSENT DATA CLEARED", dialogTitle().uppercase())
    }
}
