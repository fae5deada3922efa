/*
 * Listens on the app event bus for magazine invites and unread-notification updates and handles
 * each on the main thread: invites are associated with their board, and unread updates report the
 * user's current unread count to the callback. The stream passes through bindTo(activity) before
 * observeOnMain.
 */
package flipboard.gui

import extensions.bindTo
import flipboard.activities.BaseActivity
import flipboard.gui.section.GroupMagazineInvites
import flipboard.service.AppEvent
import flipboard.service.FlipboardManager
import flipboard.service.AppSettings
import flipboard.service.MagazineInviteEvent
import flipboard.service.UnreadNotificationsUpdated
import extensions.observeOnMain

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
            // The count is read from the user object at dispatch time, not carried by the event.
            onNotificationsCountChanged(FlipboardManager.instance.user.unreadNotificationsCount)
        }
    }

    fun observe(
        activity: BaseActivity,
        onNotificationsCountChanged: (Int) -> Unit,
    ) {
        AppSettings.eventBus.events()
            .filter {
                it.isNotificationEvent()
            }
            .bindTo(activity)
            .observeOnMain()
            .doOnNext { item ->
                dispatchNotificationEvent(activity, onNotificationsCountChanged, item)
            }
            .subscribe()
    }
}
