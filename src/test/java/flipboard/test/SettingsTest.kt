/*
 * Helpers for the settings tests. openSettings goes through the app's own launch methods, then
 * turns the queued intent into a live activity. Rows are found by walking the preference tree of
 * the page on screen. Taps go through the RecyclerView, so the adapter's click handling runs as it
 * would for a finger. Each action ends with idle, so work posted to the main looper has run before
 * the test checks the result.
 */
package flipboard.test

import android.app.Dialog
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.preference.FLPreferenceActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import res.IdRes

/** Base of the settings tests: opens the settings as the app does and taps their rows. */
abstract class SettingsTest : HomeTest() {

    /** Opens the settings the way their callers do (FLPreferenceActivity.launch / launchTo). */
    protected fun openSettings(target: FLPreferenceActivity.TargetScreen? = null): FLPreferenceActivity {
        if (target == null) FLPreferenceActivity.launch(app) else FLPreferenceActivity.launchTo(app, target)
        // launch and launchTo only queue an intent here; start builds the activity it names.
        return start(shadowOf(app).nextStartedActivity)
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : android.app.Activity> start(intent: Intent): T {
        // The caller picks T; if the named class is not a T, the error shows only where the result
        // is used.
        val type = Class.forName(intent.component!!.className) as Class<T>
        val controller: ActivityController<T> = Robolectric.buildActivity(type, intent).setup()
        idle()
        return controller.get()
    }

    /**
     * With a condition that is always true, waitFor idles the main looper once and returns, so its
     * timeout never applies.
     */
    protected fun idle() = waitFor { true }

    /** The settings page on screen. */
    protected fun FLPreferenceActivity.page(): PreferenceFragmentCompat =
        supportFragmentManager.findFragmentById(IdRes.fragment_container) as PreferenceFragmentCompat

    protected fun FLPreferenceActivity.toolbar(): flipboard.gui.actionbar.FLToolbar = findViewById(IdRes.toolbar)

    /**
     * Walks depth-first with each parent before its children, and includes the groups themselves
     * (categories, nested screens) in the list.
     */
    protected fun PreferenceFragmentCompat.rows(): List<Preference> {
        val out = ArrayList<Preference>()
        fun walk(group: PreferenceGroup) {
            for (i in 0 until group.preferenceCount) {
                val p = group.getPreference(i)
                out.add(p)
                if (p is PreferenceGroup) walk(p)
            }
        }
        walk(preferenceScreen)
        return out
    }

    /**
     * Only visible rows that have a title; used for assertions and for the "no row" failure
     * message.
     */
    protected fun PreferenceFragmentCompat.titles(): List<String> = rows().filter { it.isVisible }.mapNotNull { it.title?.toString() }

    /**
     * Groups are skipped so that a category with the same title cannot match; when titles repeat,
     * the first in walk order wins.
     */
    protected fun <P : Preference> PreferenceFragmentCompat.row(title: String): P {
        @Suppress("UNCHECKED_CAST")
        return rows().firstOrNull { it.title?.toString() == title && it !is PreferenceGroup } as P? ?: throw AssertionError("no row \"$title\" in ${titles()}")
    }

    /** Taps the row titled [title] on the page shown, as a user would. */
    protected fun FLPreferenceActivity.tap(title: String) {
        val page = page()
        val pref = page.row<Preference>(title)
        val list: RecyclerView = page.listView
        // The adapter maps the preference to its list position. The list is then scrolled there
        // and laid out at a fixed 1080×1920, so a view holder exists for that row before it is
        // looked up.
        val position = (list.adapter as androidx.preference.PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(pref)
        list.scrollToPosition(position)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val holder = list.findViewHolderForAdapterPosition(position) ?: throw AssertionError("row \"$title\" not shown")
        // Clicking the row's view goes through the adapter's listener, so the preference reacts as
        // it would to a user's tap.
        holder.itemView.performClick()
        idle()
    }

    protected fun latestDialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog shown")

    /** Picks the entry [label] of the list dialog on screen (a ListPreference's choices, an item list). */
    protected fun Dialog.choose(label: String) {
        val list = (this as AlertDialog).listView
        // Entries are matched on each adapter item's toString, so the label must equal that text
        // exactly.
        val index = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == label }
            ?: throw AssertionError("no entry \"$label\"")
        // No item view is passed, and the index doubles as the item id.
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    /**
     * which is one of the DialogInterface button constants, such as BUTTON_POSITIVE.
     */
    protected fun Dialog.press(which: Int) {
        (this as AlertDialog).getButton(which).performClick()
        idle()
    }
}
