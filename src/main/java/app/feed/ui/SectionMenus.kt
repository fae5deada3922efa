/*
 * Adds section entries to an action menu, and every entry runs onSelect before its own action.
 * Manageable sections get a follow entry. Other sections get a customize entry that may lead on to
 * the personalize dialog. A magazine entry is added only for a magazine in the user's list whose
 * author id matches the user's uid.
 */
package app.feed.ui

import res.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import utils.StringUtils.format

internal fun ActionMenu.addSectionItem(
    activity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    val isManageable = section.isManageable
    if (isManageable) {
        val followTitle = format(activity.getString(StringRes.section_action_format), section.title)
        addItem(followTitle) {
            onSelect()
            AdBasePackageItem.followSection(activity, section, navMethod, navFrom)
        }
    } else {
        addItem(StringRes.customize_topic) {
            onSelect()
            TopicCustomizeSheet.show(
                activity,
                section,
                navMethod,
                navFrom
            ) { isChanged ->
                if (isChanged) {
                    PersonalizeTopicDialog.show(activity, section, navFrom)
                }
            }
        }
    }
}

internal fun ActionMenu.addMagazineItem(
    activity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    val magazineTile = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    // A magazine with no author gives a null id, which fails the match unless the uid is null as
    // well.
    if (magazineTile == null || FlipboardManager.instance.user.uid != magazineTile.author?.userid) {
        return
    }
    val editTitle = format(activity.getString(StringRes.section_action_format), section.title)
    addItem(editTitle) {
        onSelect()
        SectionActions.editMagazine(
            activity,
            section,
            magazineTile,
            navMethod,
            navFrom
        )
    }
}
