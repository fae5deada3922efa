package flipboard.gui.section

import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R

/** Ties a section page's toolbar to [section]: the section-specific entries of its menu. */
fun FLToolbar.bindSection(section: Section) {
    updateDfpDebugItem(section)
}

/**
 * Profile pages act on the person: reporting the profile's author is offered on someone else's
 * profile, and the "view profile" entry is dropped since the page already is the profile.
 * The follow button is left to the page's follow-button logic, which runs after this.
 */
@Suppress("UNUSED_PARAMETER")
fun FLToolbar.showProfileActions(section: Section, navFrom: String) {
    val user = FlipboardManager.instance.user
    val othersProfile = section.isUserProfile && section.profileAuthor != null && !section.isOwnedBy(user)
    setMenuItemVisible(R.id.menu_report_user, othersProfile && !user.isReadOnly())
    setMenuItemVisible(R.id.menu_view_profile, false)
}

/** A toolbar reused for a page that is not a profile drops the profile-only entries. */
fun FLToolbar.hideProfileActions() {
    setMenuItemVisible(R.id.menu_report_user, false)
}
