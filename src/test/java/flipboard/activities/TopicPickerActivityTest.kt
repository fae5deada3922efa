/*
 * Tests the onboarding topic picker. Topics are found as visible views tagged with a TopicInfo
 * anywhere under the window's decor view, and the continue button is enabled once there are picks.
 * Continuing starts AccountLoginActivity for a result, and the test returns OK or CANCELED through
 * the shadow to see whether onboarding ends. On OK, first launch is cleared, home starts as a new,
 * cleared task, and the picks are sent to addCarouselFavorites and added as user sections. The
 * last test clears the editorial flag on the server's sections so loading fails, then sets it
 * again for the retry.
 */
package flipboard.activities

import ai.IdRes
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import flipboard.gui.IconButton
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TopicPickerActivityTest : AppTest() {

    /**
     * Walks the tree depth first and adds each visible view whose tag is a TopicInfo to the one
     * shared list, in layout order; the children of a tagged view are searched as well.
     */
    private fun topicViews(view: View, into: MutableList<View> = ArrayList()): List<View> {
        if (view.tag is TopicInfo && view.visibility == View.VISIBLE) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) topicViews(view.getChildAt(i), into)
        return into
    }

    /**
     * Drains every intent started on the application; generateSequence stops at the first null.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun startPicker(): TopicPickerActivity {
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()
        waitFor(what = "topics") { topicViews(picker.window.decorView).isNotEmpty() }
        return picker
    }

    @Test
    fun threePicksThenSkippingLoginFinishesOnboardingWithThePicksAsFavorites() {
        val picker = startPicker()
        val continueButton = picker.findViewById<IconButton>(IdRes.topic_picker_continue_button)
        assertFalse(continueButton.isEnabled)
        // Clicks the first three topics in layout order, and the button must be enabled after
        // these three picks.
        val picks = topicViews(picker.window.decorView).take(3).onEach { it.performClick() }
        assertTrue(continueButton.isEnabled)

        continueButton.performClick()
        val login = shadowOf(picker).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component?.className)
        assertTrue(login.intent.getBooleanExtra("extra_show_skip_button", false))
        // Returning OK from the login screen, which offered a skip button, completes onboarding.
        shadowOf(picker).receiveResult(login.intent, Activity.RESULT_OK, null)

        assertFalse(FlipboardManager.instance.isFirstLaunch())
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, home.component?.className)
        // Masks out all other flags and requires both NEW_TASK and CLEAR_TASK, so home replaces
        // the onboarding stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        val ids = picks.map { (it.tag as TopicInfo).remoteid }.toSet()
        waitFor(what = "favorites sent") { server.requests("addCarouselFavorites").isNotEmpty() }
        // Section IDs may arrive as form fields or as query parameters, so both are gathered
        // before the two sets are compared.
        val sent = server.requests("addCarouselFavorites").flatMap { it.form["sections"].orEmpty() + it.query["sections"].orEmpty() }
        assertEquals(ids, sent.toSet())
        ids.forEach { id -> assertTrue(FlipboardManager.instance.user.sections.any { it.sectionId == id }) }
    }

    @Test
    fun backingOutOfLoginKeepsTheUserInOnboarding() {
        val picker = startPicker()
        topicViews(picker.window.decorView).take(3).forEach { it.performClick() }
        picker.findViewById<View>(IdRes.topic_picker_continue_button).performClick()
        val login = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        assertTrue(FlipboardManager.instance.isFirstLaunch())
        // Drains all started intents and requires that none of them is home.
        assertTrue(startedActivities().none { it.component?.className == HomeCarouselActivity::class.java.name })
    }

    @Test
    fun loadErrorOffersRetryWhichLoadsTheTopics() {
        val editorial = server.read { s -> s.sections.values.filter { it.editorial } }
        // The editorial sections are collected first so that exactly these can be flagged again
        // before the retry.
        server.edit { editorial.forEach { it.editorial = false } }
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()
        val retry = picker.findViewById<View>(IdRes.topic_picker_retry_button)
        waitFor(what = "retry button") { retry.visibility == View.VISIBLE }
        assertEquals(picker.getString(ai.StringRes.topics_load_failed), ShadowToast.getTextOfLatestToast())

        server.edit { editorial.forEach { it.editorial = true } }
        retry.performClick()
        waitFor(what = "topics after retry") { topicViews(picker.window.decorView).isNotEmpty() }
        // A successful load hides the retry button again.
        assertEquals(View.GONE, retry.visibility)
    }
}
