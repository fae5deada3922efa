@file:JvmName("ItemNavigation")

package navigation

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LinkOpener

private const val REQUEST_OPEN_ITEM = 0x4e42

/**
 * Opens an album item in the item detail screen, in the section the activity shows. Without a
 * section the album's web page is opened instead.
 */
fun openAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
    val section = activity.section
    if (section == null) {
        LinkOpener.openUrl(activity, item.title, item.sourceURL, navFrom)
        return
    }
    openInDetail(item, section, activity, navFrom, false, null)
}

/**
 * Opens a status item of [section] in the item detail screen. [launchedByFlipboardActivity] marks
 * the detail screen as opened from inside the app.
 */
fun openStatus(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, launchedByFlipboardActivity: Boolean, filter: UsageEvent.Filter?) {
    openInDetail(item, section, activity, navFrom, launchedByFlipboardActivity, filter)
}

private fun openInDetail(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, launchedByFlipboardActivity: Boolean, filter: UsageEvent.Filter?) {
    if (section.findItemById(item.id) == null) {
        section.addItems(listOf(item))
    }
    val intent = LinkOpener.createItemIntent(activity, item.id, section.remoteId, false, navFrom, filter)
    if (launchedByFlipboardActivity) {
        intent.putExtra("launched_by_flipboard_activity", true)
    }
    LinkOpener.launchItem(activity, item, section, intent, REQUEST_OPEN_ITEM)
}
