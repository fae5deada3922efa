/*
 * Robolectric tests of the activity that receives links and system intents. deliver first checks
 * that the manifest resolves an intent to the handler. It then builds the handler, requires it to
 * finish during setup, and returns the screen it started from the shadow application's queue. Each
 * test marks the first launch done before delivering anything. Links the handler refuses must land
 * on the home carousel, while hosts the manifest does not match never reach the handler at all.
 */
package flipboard.service

import android.content.Intent
import android.net.Uri
import app.experiments2.NglExperiment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.search.SearchPhoneActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ShortLink

@RunWith(RobolectricTestRunner::class)
class FlipboardUrlHandlerTest : HomeTest() {

    /** Delivers [intent] as the system does: to the activity the manifest resolves it to. */
    private fun deliver(intent: Intent): Intent {
        // Resolving through the package manager proves the manifest's intent filters route this
        // intent to the handler, not only that the handler can cope with it.
        val resolved = app.packageManager.resolveActivity(intent, 0)
        assertEquals(FlipboardUrlHandler::class.java.name, resolved?.activityInfo?.name)
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, intent).setup().get()
        // The handler does its work and finishes inside setup; nextStarted then takes the intent
        // it started and fails if there is none.
        assertTrue(handler.isFinishing)
        return nextStarted()
    }

    private fun view(url: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))

    /**
     * The class name of the started activity, or null when the intent names no component.
     */
    private val Intent.screen get() = component?.className

    @Test
    fun webLinksAndShortLinksOpenTheirSection() {
        manager.setFirstLaunchDone()
        val permalink = "https://flipboard.com/@mara/m1"
        val section = view(permalink)
        assertEquals(SectionActivity::class.java.name, section.screen)
        // Opening a web link records "external_link" as where the navigation came from.
        assertEquals("external_link", manager.navFrom)

        // The server is given the short code "b13", which lengthens to the permalink and the
        // magazine section m1.
        server.edit { it.shortLinks["b13"] = ShortLink("b13", permalink, "flipboard/magazine%2Fm1", null, "section") }
        // Built directly rather than through deliver, because the section opens only after the
        // lengthenURL reply, and deliver's immediate nextStarted would find nothing yet.
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://flip.it/b13"))).setup().get()
        assertTrue(handler.isFinishing)
        waitFor(what = "lengthened link opened") { server.requests("social/lengthenURL").isNotEmpty() && shadowStarted()?.screen == SectionActivity::class.java.name }
    }

    /**
     * Unlike nextStarted, this returns null when nothing has started, so it can be polled inside
     * waitFor.
     */
    private fun shadowStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun systemIntentsOpenSearchAndSettings() {
        manager.setFirstLaunchDone()
        // The query travels from the system search action's "query" extra to the search screen
        // under the same key.
        val search = deliver(Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "space"))
        assertEquals(SearchPhoneActivity::class.java.name, search.screen)
        assertEquals("space", search.getStringExtra("query"))

        val dataUsage = deliver(Intent("android.intent.action.MANAGE_NETWORK_USAGE"))
        assertEquals(FLPreferenceActivity::class.java.name, dataUsage.screen)
        // The target screen is passed as the enum's ordinal in "extra_target_screen"; the -1
        // default makes a missing extra fail the comparison.
        assertEquals(FLPreferenceActivity.TargetScreen.ReduceDataUsage.ordinal, dataUsage.getIntExtra("extra_target_screen", -1))

        val notifications = deliver(Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES"))
        assertEquals(FLPreferenceActivity.TargetScreen.PushNotifications.ordinal, notifications.getIntExtra("extra_target_screen", -1))
    }

    @Test
    fun refusedLinksFallBackToTheApp() {
        manager.setFirstLaunchDone()
        // An accounts-host web link, the showaccount host and the sstream scheme are all refused
        // and fall back to the home carousel.
        assertEquals(HomeCarouselActivity::class.java.name, view("https://accounts.flipboard.com/reset").screen)
        assertEquals(HomeCarouselActivity::class.java.name, view("flipboard://showaccount/twitter").screen)
        assertEquals(HomeCarouselActivity::class.java.name, view("sstream://storyitem/x").screen)
        // An unknown flipboard host resolves to no activity, so the system would never deliver it
        // to the handler.
        assertNull(app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://nosuchhost")), 0))
        // openurl hands on web pages alone.
        assertEquals(HomeCarouselActivity::class.java.name, view("flipboard://openurl").screen)
        // A content URI inside openurl is refused as well; only the https URL is passed on, as the
        // data of the started intent.
        assertEquals(HomeCarouselActivity::class.java.name, view("flipboard://openurl?url=" + Uri.encode("content://flipboard.app.files/notes")).screen)
        assertEquals("https://example.com/story", view("flipboard://openurl?url=" + Uri.encode("https://example.com/story")).dataString)
    }

    @Test
    fun loginLinkOpensTheLoginScreenForASignedOutUser() {
        manager.setFirstLaunchDone()
        val link = view("https://flipboard.com/login?web_url=" + Uri.encode("https://flipboard.com/login_with_link?email=kofi@example.com&token=t1"))
        assertEquals(AccountLoginActivity::class.java.name, link.screen)
        assertEquals("t1", link.getStringExtra("login_link_token"))
    }

    @Test
    fun appSchemeHostsReachTheirScreens() {
        manager.setFirstLaunchDone()
        // The back section opens first, under the section the link names.
        val section = view("flipboard://showsection/flipboard%2Fmagazine%2Fm3?title=Cooking&back=flipboard%2Fmagazine%2Fm1")
        // The two section intents come out with the named section (m3) first and the back section
        // (m1) second.
        val back = nextStarted()
        assertEquals(listOf(SectionActivity::class.java.name, SectionActivity::class.java.name), listOf(back.screen, section.screen))
        assertTrue(back.getStringExtra("extra_section_id")!!.endsWith("m1"))
        assertTrue(section.getStringExtra("extra_section_id")!!.endsWith("m3"))
        // The title query parameter is stored on the user's section object under the opened id.
        assertEquals("Cooking", manager.user.getSection(section.getStringExtra("extra_section_id"))?.title)

        val explore = view("flipboard://showsearch?tab=new")
        assertEquals(HomeCarouselActivity::class.java.name, explore.screen)
        // The showsearch host opens the carousel at page index 2, with the tab value handed on in
        // a bundle as a target group id.
        assertEquals(2, explore.getIntExtra("extra_target_page_index", -1))
        assertEquals("new", explore.getBundleExtra("extra_target_page_extras")!!.getString("extra_content_guide_target_group_id"))

        val board = view("flipboard://showtopicpicker")
        // The showtopicpicker host opens the carousel with target "create_board" rather than a
        // screen of its own.
        assertEquals("create_board", board.getStringExtra("extra_home_carousel_target"))

        assertEquals(FLPreferenceActivity::class.java.name, view("flipboard://shownotificationsettings").screen)

        // The toggle starts unset, and the enablengl link sets it to true; no started screen is
        // checked for this host.
        assertNull(NglExperiment.getNglToggle())
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://enablengl"))).setup()
        assertEquals(true, NglExperiment.getNglToggle())
    }
}
