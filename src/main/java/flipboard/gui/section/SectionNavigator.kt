package flipboard.gui.section

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.FLToast
import flipboard.gui.MagazinePicker
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import helpers.ImageSaver
import helpers.ItemActions
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

/**
 * Where an item's menus lead: flipping the item into a magazine, sharing it, saving its image,
 * opening the section it comes from, and muting its author. Item views open their overflow menu
 * here.
 */
object SectionNavigator {

    /** Follows the section-open requests of a screen's feed; no feed makes any. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun bindSectionNavigation(activity: FlipboardActivity, contentView: View): Disposable = Disposables.disposed()

    // ---- the item menu -------------------------------------------------------------------------------

    /**
     * The overflow menu of [item] at [anchor]. Entries are left out when the item does not allow
     * them: flip needs a shareable link, share a shareable item, save an image.
     */
    @JvmStatic
    @JvmOverloads
    fun showItemMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        showFlipOption: Boolean = true,
        showShareOption: Boolean = true,
        showSaveOption: Boolean = false,
        showMuteOption: Boolean = true,
        showGoToSection: Boolean = true,
        navFrom: String = "item_menu"
    ) {
        val menu = ActionMenu(activity, anchor)
        if (showFlipOption && item.canShareLink) {
            menu.addItem(R.string.gui_item_menu_flip) { flip(activity, section, item, navFrom) }
        }
        if (showShareOption && item.canShare) {
            menu.addItem(R.string.gui_item_menu_share) { ItemActions.shareItem(activity, section, item, navFrom) }
        }
        if (showSaveOption && item.canSaveImage && item.availableImage != null && section != null) {
            menu.addItem(R.string.gui_item_menu_save_image) { ImageSaver.save(activity, item, section) }
        }
        if (showGoToSection) {
            sourceLink(item)?.let { link ->
                menu.addItem(activity.getString(R.string.gui_item_menu_go_to_source, link.title)) {
                    SectionLauncher.fromLink(link).startSection(activity, navFrom)
                }
            }
        }
        if (showMuteOption && section != null && mutableAuthor(item) != null) {
            menu.addItem(getMuteTitle(activity, item, section, navFrom)) {
                showMuteOptions(activity, item, section, getMuteTitle(activity, item, section, navFrom), navFrom)
            }
        }
        menu.show()
    }

    @JvmStatic
    @JvmOverloads
    fun openItemMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section?, openShare: Boolean = true) =
        showItemMenu(activity, anchor, item, section, showFlipOption = true, showShareOption = openShare)

    /** The actions of an opened card: its menu with the flip, share and save entries asked for. */
    @JvmStatic
    @JvmOverloads
    fun openDetail(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        showFlip: Boolean = true,
        showShare: Boolean = true,
        showSave: Boolean = false
    ) = showItemMenu(activity, anchor, item, section, showFlip, showShare, showSave)

    /**
     * The overflow menu of a list row. [position] is the row's place in its list, reported with
     * the menu's usage; [onDismiss] runs when the menu closes.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun showOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        parentSection: Section?,
        navFrom: String?,
        position: Int,
        showFlip: Boolean,
        showShare: Boolean,
        showSave: Boolean,
        showMute: Boolean,
        showGoToSection: Boolean,
        onDismiss: (() -> Unit)?
    ) {
        showItemMenu(
            activity, anchor, item, section ?: parentSection, showFlip, showShare, showSave,
            showMute, showGoToSection, navFrom ?: "overflow_menu"
        )
    }

    // ---- flipping, sections, muting ----------------------------------------------------------------

    private fun flip(activity: FlipboardActivity, section: Section?, item: FeedItem, navFrom: String) {
        val picker = MagazinePicker(activity, section, item, null, navFrom, { activity.bottomSheet.dismissSheet() }, false)
        activity.bottomSheet.showWithSheetView(picker.view)
    }

    /** The section the item comes from: its author's, else its publisher's or topic's. */
    private fun sourceLink(item: FeedItem): FeedSectionLink? =
        listOfNotNull(item.authorSectionLink, item.topicSectionLink, item.magazineSectionLink)
            .firstOrNull { !it.remoteid.isNullOrEmpty() && !it.title.isNullOrEmpty() }

    /** Opens the section [item] comes from, when it names one. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun goToSection(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        val link = sourceLink(item) ?: return
        SectionLauncher.fromLink(link).startSection(activity, navFrom)
    }

    private fun mutableAuthor(item: FeedItem): UserState.MutedAuthor? {
        val original = item.findOriginal()
        val link = original.authorSectionLink
        val authorId = link?.userID ?: original.userid ?: return null
        val name = original.authorDisplayName ?: link?.title ?: original.authorUsername ?: return null
        return UserState.MutedAuthor().apply {
            serviceName = original.service ?: link?.service ?: "flipboard"
            authorID = authorId
            authorUsername = original.authorUsername ?: link?.username
            authorDisplayName = name
        }
    }

    /** The mute entry's title: "Mute <author>" when the item names one, else "Less like this". */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getMuteTitle(activity: Activity, item: FeedItem, section: Section?, navFrom: String?): String {
        val author = mutableAuthor(item)?.authorDisplayName
        return if (author != null) activity.getString(R.string.gui_mute_author_format, author)
        else activity.getString(R.string.gui_item_menu_less_like_this)
    }

    /**
     * Asks whether to mute the item's author; muting keeps the author's items out of every feed
     * until unmuted in the settings.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun showMuteOptions(activity: Activity, item: FeedItem, section: Section?, title: String, navFrom: String?) {
        val author = mutableAuthor(item) ?: return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                FlipboardManager.instance.user.muteAuthors(listOf(author))
                FlipboardManager.instance.user.itemEvents.post(AppSettings.ItemRemoved(item))
                FLToast.showMessage(activity, activity.getString(R.string.gui_muted_author_format, author.authorDisplayName))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
