/*
 * Checks section screens under Robolectric. One test starts a section from an existing
 * SectionActivity through SectionLauncher, builds a second SectionActivity from the intent it
 * started, and waits for the section's items and then its feed views. The other test finishes an
 * activity before create and checks that it still reaches destroyed. Section IDs are
 * percent-encoded, so topic/technology appears as topic%2Ftechnology in both the extra and the
 * section lookup.
 */
package flipboard.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest : AppTest() {

    @Test
    fun launcherOpensSectionScreenWithItsFeed() {
        // A set-up SectionActivity acts as the host that startSection launches from.
        val host = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, "flipboard/topic%2Fnews", "home", null, null, false, null)).setup().get()
        SectionLauncher.fromSectionIdOnly("flipboard/topic%2Ftechnology").startSection(host, "section_link")
        val intent: Intent = shadowOf(host).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        assertEquals("flipboard/topic%2Ftechnology", intent.getStringExtra("extra_section_id"))

        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The section must exist for the user once setup ends; its items arrive asynchronously and
        // only then does the container get child views.
        waitFor(what = "section items") { FlipboardManager.instance.user.findSection("flipboard/topic%2Ftechnology")!!.items.isNotEmpty() }
        waitFor(what = "feed shown") { activity.findViewById<ViewGroup>(res.R.id.section_container).childCount > 0 }
        // At least one users/updateFeed request shows that the items were fetched from the server.
        assertTrue(server.requests("users/updateFeed").isNotEmpty())
    }

    @Test
    fun aScreenFinishedBeforeItsCreateIsDestroyedWithoutItsSection() {
        val controller = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, "flipboard/topic%2Fnews", "home", null, null, false, null))
        // finish() before create() means onCreate runs on an activity that is already finishing;
        // create and destroy must still complete.
        controller.get().finish()
        controller.create().destroy()
        assertTrue(controller.get().isDestroyed)
    }
}
