package app.feed.ui

import ads.nativead.ActivityUtil
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.HomeCarouselLimitException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import flipboard.gui.ActionMenu
import flipboard.gui.section.removeSelfAsContributor
import flipboard.service.MagazineVisibility
import flipboard.service.ServiceException

/** What can be done to a section from its menus: put it on home, edit it, see its options. */
object SectionActions {
    private const val PREF_HOME_PROMPTED = "add_to_home_prompted_"

    /**
     * Runs the add-to-home [request] for [section] and confirms the result; with [quiet] no toast
     * is shown. A full home offers the edit sheet, and the add runs again once a section is removed. The usage event carries [type] and [method]; [targetId] names what was added from.
     */
    @JvmStatic
    fun addToHome(
        request: Observable<FavoritesAndOptOuts>,
        activity: FlipboardActivity,
        navFrom: String,
        section: Section,
        type: UsageEvent.EventDataType,
        method: UsageEvent.MethodEventData,
        targetId: String?,
        quiet: Boolean,
    ) {
        request.observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (!quiet && activity.isAlive) activity.toaster.show(activity.getString(R.string.section_added_to_home_format, section.title))
                UsageEvent.create(UsageEvent.EventAction.favorite, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.type, type)
                    .set(UsageEvent.CommonEventData.method, method)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.target_id, targetId)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
            }, { error ->
                if (!activity.isAlive) return@subscribe
                if (error is HomeCarouselLimitException) {
                    showFavoritesFullAlert(activity, AppConfig.get().maxFavoritesCount.toString()) {
                        addToHome(request, activity, navFrom, section, type, method, targetId, quiet)
                    }
                } else {
                    activity.toaster.showError(activity.getString(R.string.section_add_to_home_failed))
                }
            })
    }

    /**
     * Edits [magazine], the user's own magazine behind [section]: its title, description and
     * whether it is private. Saved changes go to the server and then to the section and the
     * user's magazine list.
     */
    @JvmStatic
    fun editMagazine(activity: FlipboardActivity, section: Section, magazine: Magazine, method: UsageEvent.MethodEventData, navFrom: String) {
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val titleView = EditText(activity).apply { setHint(R.string.create_magazine_title_hint); setText(magazine.title) }
        val descriptionView = EditText(activity).apply { setHint(R.string.create_magazine_description_hint); setText(magazine.description) }
        val privateView = SwitchCompat(activity).apply {
            setText(R.string.create_magazine_privacy_magazine)
            isChecked = magazine.magazineVisibility == MagazineVisibility.privateMagazine
        }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(titleView)
            addView(descriptionView)
            addView(privateView)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.menu_edit_magazine)
            .setView(form)
            .setPositiveButton(R.string.update_account_save) { _, _ ->
                val title = titleView.text.toString().trim().ifEmpty { magazine.title.orEmpty() }
                val description = descriptionView.text.toString()
                val visibility = if (privateView.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
                saveMagazine(activity, section, magazine, title, description, visibility)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, "edit_magazine")
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /**
     * The reader reached the first content page of [section]: a topic that can go on home and is
     * not there yet is offered for home, once per topic.
     */
    @JvmStatic
    fun onFirstContentPageSelected(activity: FlipboardActivity, section: Section) {
        if (!section.isTopic || !section.canPersonalize || !activity.isAlive) return
        if (FavoritesRepository.findFavorite(section.remoteId) != null) return
        val prefs = FlipboardManager.instance.prefs
        val key = PREF_HOME_PROMPTED + section.remoteId
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        PersonalizeTopicDialog.show(activity, section, "first_content_page")
    }

    private fun saveMagazine(activity: FlipboardActivity, section: Section, magazine: Magazine, title: String, description: String, visibility: MagazineVisibility) {
        val target = magazine.magazineTarget ?: section.meta.magazineTarget ?: return
        FlipboardManager.instance.flapClient.client.updateMagazine(target, visibility.key, title, description, false)
            .subscribeOn(Schedulers.io())
            .map { if (it.success) it else throw ServiceException(it.displaymessage ?: it.errormessage) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                magazine.title = title
                magazine.description = description
                magazine.magazineVisibility = visibility
                FlipboardManager.instance.user.addMagazine(magazine)
                section.tocSection.title = title
                section.meta.title = title
                section.meta.description = description
                section.saveChanges()
                if (activity.isAlive) activity.toaster.show(title)
            }, {
                if (activity.isAlive) activity.toaster.showError(it.message ?: activity.getString(R.string.default_error))
            })
    }

    /**
     * The options of [section], in a menu under the screen's toolbar: customize a topic (or follow
     * a section the user manages), edit the user's own magazine, stop contributing to a magazine
     * the user contributes to, and the section's other actions.
     */
    @JvmStatic
    fun showSectionOptions(activity: FlipboardActivity, section: Section) {
        if (!activity.isAlive) return
        val anchor = activity.findViewById<View>(R.id.toolbar) ?: activity.findViewById(android.R.id.content)
        val menu = ActionMenu(activity, anchor)
        val user = FlipboardManager.instance.user
        val ownMagazine = section.isMagazine && user.findMagazine(section.remoteId) != null
        if (ownMagazine) {
            menu.addMagazineItem(activity, section, UsageEvent.MethodEventData.overflow_menu, OPTIONS_NAV_FROM) {}
        } else {
            menu.addSectionItem(activity, section, UsageEvent.MethodEventData.overflow_menu, OPTIONS_NAV_FROM) {}
        }
        if (section.isMagazine && !section.isOwned && user.canContribute(section)) {
            menu.addItem(R.string.remove_self_as_contributor_button) { removeSelfAsContributor(activity, section) }
        }
        menu.addItem(R.string.section_toolbar_more) { ActivityUtil.openSectionActions(section, activity) }
        menu.show()
    }

    private const val OPTIONS_NAV_FROM = "section_options"
}
