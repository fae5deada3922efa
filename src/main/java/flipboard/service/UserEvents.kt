package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.flapresponse.RecommendedBoards

/** Any event posted on the user's event bus ([AppSettings.eventBus]). */
interface FlipboardEvent

typealias AppEvent = FlipboardEvent

typealias ManagerEvent = FlipboardEvent

/** A section was followed or unfollowed; [item] is the item the user followed it from, if any. */
class FollowingChanged(section: Section, val type: Type, val item: FeedItem?) : AppSettings.SectionEvent(section) {
    enum class Type { FOLLOWED, UNFOLLOWED }
}

/** The user stopped following [section]. */
class SectionRemovedEvent(val user: AppSettings, section: Section) : AppSettings.SectionEvent(section)

/** The user subscribed to the section with [remoteId], for example a board created for them. */
class SectionSubscribedEvent(val user: AppSettings, val remoteId: String) : AppSettings.Event()

/** A magazine [section] was created as a group magazine for the topic [topicId]. */
class MagazineSectionEvent(val user: AppSettings, section: Section, val topicId: String, val title: String?) : AppSettings.SectionEvent(section)

/** A board with [remoteId] was created. */
class BoardAddedEvent(val user: AppSettings, val remoteId: String) : AppSettings.Event()

/** The user's data was reset; screens showing it close. */
class ResetEvent(val user: AppSettings) : AppSettings.Event()

class SectionsChangedEvent(val user: AppSettings) : AppSettings.Event()

class AccountsChangedEvent(val user: AppSettings) : AppSettings.Event()

class UserStateUpdated(val user: AppSettings) : AppSettings.Event()

/** Local like or flip counts changed. */
class LocalCountsChangedEvent(val user: AppSettings) : AppSettings.Event()

class NotificationsChangedEvent(val user: AppSettings) : AppSettings.Event()

class UnreadNotificationsUpdated(val user: AppSettings, val count: Int) : AppSettings.Event()

class MagazinesChangedEvent(val user: AppSettings) : AppSettings.Event()

class MagazineAddedEvent(val user: AppSettings, val magazineId: String) : AppSettings.Event()

class MagazineUpdatedEvent(val user: AppSettings, val magazineId: String) : AppSettings.Event()

/** The user picked the magazine [remoteId] on another screen, for example after creating it. */
class MagazineSelectedEvent(val user: AppSettings, val remoteId: String) : AppSettings.Event()

/** An invite to contribute to the group magazine [magazineId] of the board [boardId] arrived. */
class MagazineInviteEvent(val user: AppSettings, val magazineId: String, val boardId: String, val inviteId: String) : AppSettings.Event()

class RecommendedBoardsChanged(val user: AppSettings, val boards: RecommendedBoards) : AppSettings.Event()
