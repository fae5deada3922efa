/*
 * Exercises the helper that shows view-history tooltips anchored to a view. Setup gives each test
 * a fresh anchor in a ViewHistoryActivity and clears the main preference store, so the has-items
 * and seen flags start unset. The general tooltip is fetched from users/edu only once
 * view_history_has_items is true, and it sets view_history_edu_seen so a later call neither
 * fetches nor shows again. A failed home fetch leaves its seen flag false so the next call
 * retries. With the user comms API off, the home tooltip uses the app's own string and shows once.
 */
package app.viewhistory

import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import flipboard.app.R
import flipboard.history.ViewHistoryActivity
import flipboard.service.AppConfig
import flipboard.service.PreferenceStore
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewHistoryHelperTest : AppTest() {

    /**
     * Sized 100×100 inside a FrameLayout so the popup has an attached view to anchor to.
     */
    private lateinit var anchor: View

    @Before
    fun showAnchor() {
        val activity = Robolectric.buildActivity(ViewHistoryActivity::class.java).setup().get()
        anchor = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(anchor, 100, 100) })
        // Cleared so flags written by an earlier test don't carry over.
        prefs().edit().clear().commit()
    }

    @Test
    fun historyTooltipComesFromTheServerOnceThereIsHistory() {
        ViewHistoryHelper.maybeShowTooltip(anchor)
        // No history yet, so nothing is fetched.
        assertTrue(server.requests("users/edu").isEmpty())

        prefs().edit().putBoolean("view_history_has_items", true).commit()
        ViewHistoryHelper.maybeShowTooltip(anchor)
        waitFor(what = "tooltip") { popup()?.isShowing == true }
        assertEquals(listOf("history_tooltip"), server.requests("users/edu").single().query["edu_id"])
        assertTrue(prefs().getBoolean("view_history_edu_seen", false))

        val shown = popup()
        ViewHistoryHelper.maybeShowTooltip(anchor)
        // Drains the main looper so that any popup posted by the third call would now be the
        // latest one.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, server.requests("users/edu").size)
        // The same instance means no new popup was created.
        assertTrue(popup() === shown)
    }

    @Test
    fun aFailedFetchLeavesTheTooltipPendingForTheNextTry() {
        // With no user comms on the stub server, the edu fetch fails.
        server.edit { it.userComms.clear() }
        prefs().edit().putBoolean("view_history_has_items", true).commit()
        assertTrue(ViewHistoryHelper.maybeShowHomeTooltip(anchor))
        waitFor(what = "fetch") { server.requests("users/edu").isNotEmpty() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(prefs().getBoolean("view_history_home_edu_seen", false))
        // true again: the failed fetch did not count as shown, so a second request is made.
        assertTrue(ViewHistoryHelper.maybeShowHomeTooltip(anchor))
        waitFor(what = "second fetch") { server.requests("users/edu").size == 2 }
    }

    @Test
    fun homeTooltipIsShownOnceFromTheAppWhenUserCommsAreOff() {
        val config = AppConfig.instance
        config.disableUserCommsApi = true
        // try/finally restores the shared config flag, which would otherwise stay set for later
        // tests.
        try {
            prefs().edit().putBoolean("view_history_has_items", true).commit()
            assertTrue(ViewHistoryHelper.maybeShowHomeTooltip(anchor))
            waitFor(what = "tooltip") { popup()?.isShowing == true }
            val shown = popup()!!
            // The message argument dumps the content view if the string is missing.
            assertTrue(shown.contentView.toString(), texts(shown.contentView).contains(anchor.context.getString(R.string.view_history_home_edu_copy)))
            // false on the second call: the home tooltip was already shown.
            assertFalse(ViewHistoryHelper.maybeShowHomeTooltip(anchor))
            assertTrue(server.requests("users/edu").isEmpty())
        } finally {
            config.disableUserCommsApi = false
        }
    }

    private fun prefs() = PreferenceStore.main()

    private fun popup(): PopupWindow? = shadowOf(app).latestPopupWindow

    /**
     * Collects the text of every TextView under view, depth-first, with the TextView case checked
     * before the ViewGroup case.
     */
    private fun texts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
