package flipboard.gui.section

import android.view.View
import app.experiments.RemoteConfigFlags
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LinkOpener
import tracking.ItemTracker

/**
 * Opens article posts straight in the item screen's web view, skipping the paginated magazine
 * reader, when Remote Config turns the magazine reader off where it can be avoided.
 */
object PostItemOpener {

    @JvmStatic
    fun isEnabled(): Boolean = RemoteConfigFlags.isFlipmagDisabledIfPossible()

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun openPostItem(
        item: PostItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        activity: FlipboardActivity,
        launchedByFlipboardActivity: Boolean,
        view: View?,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        ItemTracker.trackItemOpened(section, item.legacyItem, 0)
        val intent = LinkOpener.createItemIntent(activity, item.id, section.remoteId, false, navFrom, filter)
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        intent.putExtra("extra_open_in_web_view", true)
        if (launchedByFlipboardActivity) {
            intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
        }
        if (section.findItemById(item.id) == null) {
            section.addItems(listOf(item.legacyItem))
        }
        LinkOpener.launchItem(activity, item.legacyItem, section, intent, REQUEST_OPEN_ITEM)
    }

    private const val REQUEST_OPEN_ITEM = 0x4e42
}
