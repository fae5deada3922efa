/*
 * Shows one feed item of a section full screen and reports how long it stayed open. onCreate
 * resolves the section and item from the intent extras against the user's sections, and closes the
 * screen if either is missing. Otherwise it builds a WebDetailView, wires the section menu onto
 * whichever toolbar the view contains, and records the open time. prepareItemView tags a view with
 * its item, marks the item read and logs an enter event; the tag is what feedItems and onDestroy
 * read back. onDestroy submits an exit event with the time spent only when both the tag and the
 * open time are set.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.app.R
import flipboard.gui.SocialBarTablet
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.WebDetailView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The item detail screen: shows one item of a section (extras `extra_item_id` and
 * `extra_section_id`) in a [WebDetailView] with its own toolbar. Annotated reader views may be
 * asked for with `extra_include_annotations` and `extra_author_id`.
 */
class DetailActivity : FlipboardActivity() {

    /**
     * Assigned only after both lookups succeed; any code that reads it must run after a successful
     * onCreate.
     */
    override lateinit var section: Section

    @JvmField
    var includeAnnotations = false

    @JvmField
    var hasAuthorId = false

    @JvmField
    var authorId: String? = null

    private var detailView: WebDetailView? = null
    private var openedAt = 0L

    override val pageName: String
        get() = "item"

    /**
     * The list stays null until prepareItemView has tagged the detail view with its item.
     */
    override val feedItems: List<FeedItem?>?
        get() = (detailView?.tag as? FeedItem)?.let { listOf(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before the base onCreate so getToolbar never adds a default toolbar; this screen's
        // toolbar comes from inside the detail view.
        setUseCustomToolbar(true)
        super.onCreate(savedInstanceState)
        // The base onCreate finishes the screen when the app core is missing, and nothing here may
        // run then.
        if (isFinishing) return
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        val user = FlipboardManager.instance.user
        val foundSection = sectionId?.let { user.sectionById(it) }
        val item = itemId?.let { foundSection?.findItemById(it) }
        // Only the toolbar menu gets the "item" default; onDestroy and prepareItemView read the
        // raw extra and may pass null.
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "item"
        // Finishing here leaves section unassigned and detailView null; onDestroy relies on that
        // null to skip its event.
        if (foundSection == null || item == null) {
            finish()
            return
        }
        section = foundSection
        includeAnnotations = intent.getBooleanExtra(EXTRA_INCLUDE_ANNOTATIONS, false)
        authorId = intent.getStringExtra(EXTRA_AUTHOR_ID)
        hasAuthorId = authorId != null
        val view = WebDetailView(this, item, null)
        detailView = view
        setContentView(view)
        // If the view contains neither toolbar, the screen simply has no section menu.
        findToolbar(view)?.setupSectionMenu(foundSection, item, true, true, item, navFrom, true)
        // Set last, so a screen that closed early never reports time spent.
        openedAt = System.currentTimeMillis()
    }

    /**
     * Tries a view with the id toolbar first, then the toolbar held by a SocialBarTablet with the
     * id social_bar.
     */
    private fun findToolbar(view: WebDetailView): FLToolbar? =
        view.findViewById<FLToolbar?>(R.id.toolbar) ?: view.findViewById<SocialBarTablet?>(R.id.social_bar)?.toolbar

    override fun onBackPressed() {
        // The detail view gets the first chance; only if it declines does the base chain of sheet,
        // listeners and handler run.
        if (detailView?.handleBackPress() == true) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        val item = detailView?.tag as? FeedItem
        // Both checks hold only after a full setup and a tagged view. For example, openedAt 1000
        // and destroy at 61000 report a time_spent of 60000 ms.
        if (item != null && openedAt > 0) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra(EXTRA_NAV_FROM))
                .set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - openedAt)
                .submit()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_INCLUDE_ANNOTATIONS = "extra_include_annotations"
        const val EXTRA_AUTHOR_ID = "extra_author_id"

        /**
         * Annotation and author extras are not set here, so screens opened this way read false and
         * null for them.
         */
        @JvmStatic
        fun createIntent(context: Context, itemId: String, sectionId: String, navFrom: String): Intent =
            Intent(context, DetailActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_NAV_FROM, navFrom)

        /** Ties [view] to [item] and records the item as read in the screen's section. */
        @JvmStatic
        fun prepareItemView(view: View, item: FeedItem, activity: DetailActivity) {
            // The tag goes first, so feedItems and onDestroy can find the item.
            view.tag = item
            // Reads activity.section, so this must only be called once onCreate has assigned it.
            FlipboardManager.instance.markItemRead(activity.section, item)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.section_id, activity.section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, activity.intent.getStringExtra(EXTRA_NAV_FROM))
                .submit()
        }
    }
}
