package flipboard.gui

import extensions.bindTo
import flipboard.activities.BaseActivity
import flipboard.gui.section.GroupMagazineInvites
import flipboard.service.AppEvent
import flipboard.service.AppManager
import flipboard.service.AppSettings
import flipboard.service.MagazineInviteEvent
import flipboard.service.UnreadNotificationsUpdated
import util.observeOnMain

object NotificationCountObserver {

    private fun AppEvent.isNotificationEvent() =
        this is MagazineInviteEvent || this is UnreadNotificationsUpdated

    private fun dispatchNotificationEvent(
        activity: BaseActivity,
        onNotificationsCountChanged: (Int) -> Unit,
        item: AppEvent,
    ) {
        if (item is MagazineInviteEvent) {
            GroupMagazineInvites.associateMagazineWithBoard(activity, item.magazineId, item.boardId, item.inviteId)
        } else if (item is UnreadNotificationsUpdated) {
            onNotificationsCountChanged(AppManager.companion.instance.user.unreadNotificationsCount)
        }
    }

    fun observe(
        activity: BaseActivity,
        onNotificationsCountChanged: (Int) -> Unit,
    ) {
        AppSettings.eventBus.events()
            .K {
                it.isNotificationEvent()
            }
            .bindTo(activity)
            .observeOnMain()
            .D { item ->
                dispatchNotificationEvent(activity, onNotificationsCountChanged, item)
            }
            .r0()
    }
}
