package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager

/** The group-magazine prompt's entry point for callers that have only the magazine's id. */
object GroupMagazineInvites {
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
