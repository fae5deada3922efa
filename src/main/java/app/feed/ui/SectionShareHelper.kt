/*
 * Opens the section share flow with the share chooser title, passing navFrom along. Then, in the
 * same call, it records a tap_action usage event of type share with the menu method, the section
 * id and where the share came from.
 */
package app.feed.ui

import ads.nativead.ShareHelper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Shares a section from its menus. */
object SectionShareHelper {
    @JvmStatic
    fun share(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        ShareHelper.shareSection(activity, section, navFrom, null, R.string.share_chooser_title)
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, "share")
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
