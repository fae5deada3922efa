package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Qualified entry points for the group-magazine functions of GroupMagazineInvites.kt, for callers
 * that write `GroupMagazineInvites.handleInvite(...)`.
 */
object GroupMagazineInvites {
    @JvmStatic
    fun handleInvite(activity: FlipboardActivity, smartMagazine: Section, invite: Invite) =
        flipboard.gui.section.handleInvite(activity, smartMagazine, invite)

    /**
     * Files the magazine [magazineId] under the board of the topic [boardId], creating that board
     * when the user has none. The magazine is the section whose prompt led here.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun associateMagazineWithBoard(activity: FlipboardActivity, magazineId: String, boardId: String, inviteId: String?) {
        val user = FlipboardManager.instance.user
        val magazine = user.findSection(magazineId)
            ?: user.getOrCreateSection(magazineId, null, null, "flipboard", null, false)
        flipboard.gui.section.associateMagazineWithBoard(activity, magazine, boardId, magazine.remoteId)
    }
}
