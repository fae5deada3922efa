/*
 * Tests the section options menu: customising a topic and adding it to home, editing one's own
 * magazine, leaving a magazine as a contributor, and replacing a home section when home is full.
 * Each test opens a SectionActivity through openSection, which signs in, opens the section and
 * waits for its metadata. It then drives menus through the shadow popup, dialogs through
 * ShadowDialog or tagged dialog fragments, and checks the fake server's state with server.read.
 * All waits poll because these flows end in asynchronous server calls.
 */
package app.feed.ui

import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.Section
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The section options menu of a section screen (its toolbar's "section options" item). */
@RunWith(RobolectricTestRunner::class)
class SectionActionsTest : HomeTest() {

    /**
     * Set by openSection and used by every helper, so openSection has to run first in each test.
     */
    private lateinit var activity: SectionActivity

    /**
     * Returns the user's Section object for the id; the !! fails if the user has no such section.
     * The title wait ensures menu labels that contain the section title can be resolved.
     */
    private fun openSection(user: String, id: String): Section {
        signIn(user)
        manager.setFirstLaunchDone()
        activity = open<SectionActivity>(SectionActivity.newIntent(app, id, "home", null, null, false, null)).get()
        val section = manager.user.findSection(id)!!
        waitFor(what = "section meta") { section.meta.title != null }
        return section
    }

    /** Opens the options of [section] and picks the entry [text]; returns the entries shown. */
    private fun pick(section: Section, text: String): List<String> {
        SectionActions.showSectionOptions(activity, section)
        return pickFromPopup(text)
    }

    /**
     * Clicks the entry whose title matches exactly, through the popup's click listener, and
     * returns all entry titles in menu order; single() fails if zero or several entries match.
     */
    private fun pickFromPopup(text: String): List<String> {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items.single { it.title.toString() == text })
        return items.map { it.title.toString() }
    }

    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun customizingATopicOffersItForHome() {
        val topic = openSection("mara", "flipboard/topic%2Ftechnology")
        pick(topic, activity.getString(R.string.customize_topic))
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet loads the topic's sources later, so the test waits for the first checkbox.
        waitFor(what = "topic's sources") { sheet.window!!.decorView.allViews.any { it is CheckBox } }
        val ai = sheet.window!!.decorView.allViews.filterIsInstance<CheckBox>().first()
        // Clicks the first source checkbox, which the final assertion expects to change the ai
        // sources on the board.
        ai.performClick()
        sheet.window!!.decorView.allViews.filterIsInstance<Button>().single { it.text == activity.getString(R.string.customize_topic_done) }.performClick()

        // The offer replaces the sheet as the latest dialog, and comparing references catches that
        // switch.
        waitFor(what = "add-to-home offer") { ShadowDialog.getLatestDialog() !== sheet }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls the server until the topic id appears among user "101"'s home favorites.
        waitFor(what = "topic on home") { server.read { s -> topic.remoteId in s.favoritesOf("101").sections } }
        // single() requires exactly one board of this owner for the topic, and none of its
        // sections may contain "ai".
        assertTrue(server.read { s -> s.boards.values.single { it.ownerUid == "101" && it.rootTopic == topic.remoteId }.sections.none { "ai" in it } })
    }

    @Test
    fun ownerEditsTheirMagazine() {
        val magazine = openSection("mara", "flipboard/magazine%2Fm2")
        val entries = pick(magazine, activity.getString(R.string.section_action_format, magazine.title))
        // An owner must not be offered the contributor's leave entry.
        assertFalse(entries.contains(activity.getString(R.string.remove_self_as_contributor_button)))
        val editor = latestAlert()
        // The first EditText is expected to be the title and the second the description.
        val fields = editor.window!!.decorView.allViews.filterIsInstance<EditText>().toList()
        fields[0].setText("Desk Gear 2")
        fields[1].setText("Keyboards mostly")
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor(what = "magazine saved") { server.read { s -> s.magazines.getValue("m2").title == "Desk Gear 2" } }
        assertEquals("Keyboards mostly", server.read { s -> s.magazines.getValue("m2").description })
        // The local Section title updates after the server save; this waits for that refresh.
        waitFor(what = "section renamed") { magazine.title == "Desk Gear 2" }
    }

    @Test
    fun aContributorLeavesTheMagazineFromTheReadersMenu() {
        val magazine = openSection("ines", "flipboard/magazine%2Fm1")
        // Waits until the user's contributor magazines include this one; until then the leave
        // entry may not be offered.
        waitFor(what = "contributor magazines") { manager.user.canContribute(magazine) }
        // The flip reader's toolbar menu offers the section's options.
        var toolbar: FLToolbar? = null
        waitFor(what = "reader toolbar") {
            // Finds the first toolbar with a section options item and keeps it through also().
            activity.window.decorView.allViews.filterIsInstance<FLToolbar>().firstOrNull { it.menu.findItem(R.id.menuSectionOptions) != null }?.also { toolbar = it } != null
        }
        val handled = listOf(R.id.menuScrollToTop, R.id.menuSectionDetails, R.id.menuSearch, R.id.menuSectionActions, R.id.menuContributors)
        // Each listed menu item must exist and be visible; a missing item yields null and fails
        // the check.
        assertTrue(handled.all { toolbar!!.menu.findItem(it)?.isVisible == true })
        toolbar!!.menu.performIdentifierAction(R.id.menuSectionOptions, 0)
        pickFromPopup(activity.getString(R.string.remove_self_as_contributor_button))
        // The confirmation is a dialog fragment found by tag, not a ShadowDialog, so the test
        // waits for the fragment and takes its dialog.
        waitFor(what = "leave dialog") { activity.supportFragmentManager.findFragmentByTag("remove_self_from_contributors") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("remove_self_from_contributors") as androidx.fragment.app.DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Polls until the contributor id "103" is gone from m1's contributors on the server.
        waitFor(what = "left the magazine") { server.read { s -> "103" !in s.magazines.getValue("m1").contributors } }
        // The magazine stays open and is refreshed in place.
        waitFor(what = "refreshed magazine") {
            activity.window.decorView.allViews.any { it is android.widget.TextView && it.isShown && it.text == activity.getString(R.string.sectionUpdatedMessage) }
        }
        // Options no longer offer to leave.
        waitFor(what = "contributed magazines refreshed") { !manager.user.canContribute(magazine) }
        // Reopens the menu directly and checks the popup without clicking, because pickFromPopup
        // would fail when no entry matches.
        SectionActions.showSectionOptions(activity, magazine)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue((0 until popup.menu.size()).none { popup.menu.getItem(it).title.toString() == activity.getString(R.string.remove_self_as_contributor_button) })
    }

    @Test
    fun aFullHomeOffersTheEditSheetAndAddsOnceASectionIsRemoved() {
        // A cap of 3 favorites is served so that adding the topic overflows home and shows the
        // full-home alert.
        server.putStaticFile("config.json", """{"maxFavoritesCount": 3}""")
        val topic = openSection("mara", "flipboard/topic%2Ffood")
        pick(topic, activity.getString(R.string.customize_topic))
        val sheet = ShadowDialog.getLatestDialog()
        waitFor(what = "topic's sources") { sheet.window!!.decorView.allViews.any { it is CheckBox } }
        sheet.window!!.decorView.allViews.filterIsInstance<CheckBox>().first().performClick()
        sheet.window!!.decorView.allViews.filterIsInstance<Button>().single { it.text == activity.getString(R.string.customize_topic_done) }.performClick()
        waitFor(what = "add-to-home offer") { ShadowDialog.getLatestDialog() !== sheet }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The full alert is recognised by its positive button text; the safe casts keep polling
        // while another dialog is on top.
        waitFor(what = "home full alert") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == activity.getString(R.string.favorites_full_alert_action)
        }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val editSheet = ShadowDialog.getLatestDialog()
        // Returns the parent of the title TextView of the sheet row with this title, or null when
        // no such row is shown yet.
        fun row(title: String) = editSheet.window!!.decorView.allViews.filterIsInstance<android.widget.TextView>()
            .firstOrNull { it.id == R.id.topic_item_title && it.text == title }?.parent as? android.view.View
        waitFor(what = "home sections in the sheet") { row("News") != null }
        // Walks up from the row through its ancestors until one contains the remove button, then
        // clicks that button.
        generateSequence(row("News")) { it.parent as? android.view.View }.firstNotNullOf { it.findViewById<android.view.View>(R.id.topic_item_remove_button) }.performClick()
        waitFor(what = "remove confirmation") { activity.supportFragmentManager.findFragmentByTag("remove_from_home") != null }
        val confirm = activity.supportFragmentManager.findFragmentByTag("remove_from_home") as androidx.fragment.app.DialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor(what = "food on home instead of news") {
            // Both must hold together: the topic is on home and news has been removed.
            server.read { s -> s.favoritesOf("101").sections.let { topic.remoteId in it && "flipboard/topic%2Fnews" !in it } }
        }
    }
}
