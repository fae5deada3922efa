package ads.nativead

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidItem
import flipboard.service.Section

/** Opens the screens and sheets that belong to a section. */
object ActivityUtil {

    /** Shows what [section] is: its title, its subhead and its description. */
    @JvmStatic
    fun openSectionDetails(activity: FlipboardActivity, section: Section, navFrom: String) {
        if (!activity.isAlive) return
        val message = listOfNotNull(section.subhead, section.description).filter { it.isNotBlank() }.joinToString("\n\n")
        AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setMessage(message.ifEmpty { section.remoteId })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Offers what can be done with [section]: share it, see its details and its contributors. */
    @JvmStatic
    fun openSectionActions(section: Section, activity: FlipboardActivity) {
        if (!activity.isAlive) return
        val actions = mutableListOf<Pair<Int, () -> Unit>>(
            R.string.section_action_share to { ShareHelper.shareSection(activity, section, "section_actions", null, R.string.share_chooser_title) },
            R.string.section_action_details to { openSectionDetails(activity, section, "section_actions") },
        )
        val magazineTarget = section.meta.magazineTarget
        if (section.isMagazine && magazineTarget != null) {
            actions += R.string.section_action_contributors to { Magazine.openContributors(activity, magazineTarget, section.meta.authorUsername, section) }
        }
        AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setItems(actions.map { activity.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    /** Opens the profile that [profileSectionLink] points at. */
    @JvmStatic
    fun openProfile(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        SectionLauncher.fromLink(profileSectionLink).startSection(activity, "profile")
    }

    /** Opens [item] of [section] from a card inside a carousel; [title] names the carousel. */
    @JvmStatic
    fun openItemDetail(activity: FlipboardActivity, view: View?, section: Section, item: FeedItem?, navFrom: String, title: String?) {
        val validItem = item?.toValidItem() ?: return
        openItem(validItem, section, 0, null, activity, true, view, navFrom)
    }

    object Magazine {
        /** Lists the owner and contributors of the magazine [section] (whose target is [magazineTarget]). */
        @JvmStatic
        fun openContributors(activity: FlipboardActivity, magazineTarget: String, authorUsername: String?, section: Section) {
            val title = authorUsername?.let { activity.getString(R.string.section_contributors_title_format, it) }
                ?: activity.getString(R.string.section_action_contributors)
            val intent: Intent = GenericFragmentActivity.createIntent(activity, title, GenericFragmentActivity.TYPE_CONTRIBUTORS, "section_actions")
                .putExtra(GenericFragmentActivity.EXTRA_SECTION_ID, section.remoteId)
            activity.startActivity(intent)
        }
    }
}
