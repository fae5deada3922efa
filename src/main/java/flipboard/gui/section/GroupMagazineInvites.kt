/*
 * Handles contributor invites for magazines, linking a magazine to a topic board, and a JSON list
 * of section ids stored under the preference key group_magazine_prompt_list. handleInvite sends
 * signed-out users to login; otherwise showAcceptInviteDialog picks between two flows. Group
 * magazines get a dialog that runs acceptInvite. Other sections get a bottom sheet. A yes in
 * either flow appends the section id to the prompt list and shows a delayed snackbar.
 * dismissPrompt later consumes that id, so its snackbar shows only once per entry. The getter,
 * removePromptEntry, addPromptEntry and dismissPrompt all follow a read, change, save sequence
 * through savePromptList.
 */
package flipboard.gui.section

import app.R
import app.feed.ui.BottomSheetSlideCallback
import feed.SectionTracking
import login.LoginResult
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.Franchisable
import flipboard.gui.InviteSheetView
import flipboard.gui.ToastUtil
import flipboard.io.FavoritesRepository
import flipboard.json.JsonUtils
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.FollowSuggestionSource
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.service.SectionSubscribedEvent
import flipboard.service.PreferenceStore
import flipboard.util.LinkOpener
import flipboard.util.SignInUtil
import flipboard.util.ViewUtil
import flipboard.toolbox.usage.UsageEvent
import dialogs.FLDialog
import dialogs.DialogActionListener
import utils.DimensionUtils
import toolbox.Observer
import utils.StringUtils
import utils.ViewUtils
import events.EditionChangedEvent
import typing.TypeDescriptor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.content.Intent
import androidx.fragment.app.DialogFragment

/**
 * Each read parses a new list from the stored JSON, and a missing or blank value gives an empty
 * mutable list. Changes to the returned list are lost unless they are passed to savePromptList.
 */
private val promptList: MutableList<String>
    get() {
        val idList = ViewUtils.getPreferenceString(PreferenceStore.main(), "group_magazine_prompt_list")?.let {
            if (it.isNotBlank()) {
                JsonUtils.fromJson<MutableList<String>>(it, TypeDescriptor<MutableList<String>>())
            } else {
                null
            }
        }
        return idList ?: mutableListOf()
    }

fun associateMagazineWithBoard(
        activity: FlipboardActivity,
        magazineSection: Section,
        rootTopicId: String,
        promptSectionId: String?
) {
    // The chain emits the 1 or 0 result of updateBoardMagazines, and EditionChangedEvent is the
    // subscriber.
    val boards = ViewUtils.toObservable(FlipboardManager.instance.flapClient.getAllBoards())
    // The first board whose root topic remoteid equals rootTopicId is used, and any later matches
    // are ignored.
    boards.flatMap<Int> { boardsResponse: BoardsResponse ->
        val boardSection = boardsResponse.results.firstOrNull {
            it.rootTopic?.remoteid == rootTopicId
        }

        if (boardSection != null) {
            // This board already exists, just add magazine reference to it
            updateBoardMagazines(Section(boardSection), magazineSection, rootTopicId)
        } else {
            // Create the board first, then add the magazine reference to it
            ViewUtils.singleToObservable(
                    FlipboardManager.instance.flapClient
                            .client
                            .createBoard(
                                    promptSectionId,
                                    rootTopicId,
                                    listOf(rootTopicId))
                            .map { boardResponse: BoardsResponse ->
                                Section(boardResponse.results.first())
                            })
                    .flatMap { createdBoardSection: Section ->
                        AppSettings.sectionEventBus.post(
                                SectionSubscribedEvent(
                                        FlipboardManager.instance.user,
                                        createdBoardSection.remoteId
                                )
                        )
                        // The board is counted as one carousel addition, made from the home
                        // carousel.
                        SectionTracking.trackCarouselAdd("topical_board", 1,
                                "home_carousel", createdBoardSection.tocSection)
                        // This favorite request runs on its own subscription and is not awaited,
                        // so updateBoardMagazines starts without waiting for it to finish.
                        FavoritesRepository.addFavorite2(createdBoardSection, "board_creation")
                                .subscribe(EditionChangedEvent())
                        updateBoardMagazines(createdBoardSection, magazineSection, rootTopicId)
                    }
                    .doOnError {
                        // This only covers the creation path. For example, an empty createBoard
                        // result makes first() throw, which lands here and then reaches the
                        // subscriber. Errors from updateBoardMagazines never get this far, because
                        // that method turns them into 0.
                        SectionTracking.trackCarouselFailure("topical_board", 0,
                                "home_carousel")
                    }
        }
    }.doOnComplete {
        // This runs only if the whole chain completes without error, so a failed board creation is
        // never tracked as a magazine creation.
        SectionTracking.trackSectionCreate(activity, magazineSection, rootTopicId, "magazine_create")
    }.subscribe(EditionChangedEvent())
}

/**
 * Adds the magazine to the board and sends the board's current TOC version with the request. A
 * response maps to 1 and any error maps to 0, so the returned stream never errors. Each value is
 * also tracked as the success flag of an associate_board event.
 */
private fun updateBoardMagazines(boardSection: Section, smartMagazine: Section, magazineTarget: String): Observable<Int> {
    val observable = ViewUtils.toObservable(
            FlipboardManager.instance.flapClient.client.updateBoardAddMagazines(
                    boardSection.tocRemoteId,
                    listOf(smartMagazine.remoteId),
                    boardSection.tocSection.version))
    return observable.map {
        1
    }.onErrorReturn {
        0
    }.doOnNext {
        trackAssociateBoard(smartMagazine, magazineTarget, boardSection, it)
    }
}

/**
 * success is the 1 or 0 from updateBoardMagazines. The event type follows the magazine's privacy,
 * and target_id receives the root topic id.
 */
private fun trackAssociateBoard(magazineSection: Section, magazineTarget: String, boardSection: Section,
                                success: Int) {
    val eventData = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
    eventData.set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
    eventData.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
    eventData.set(UsageEvent.CommonEventData.target_id, magazineTarget)
    eventData.set(UsageEvent.CommonEventData.section_id, boardSection.remoteId)
    eventData.set(UsageEvent.CommonEventData.success, success)
    eventData.submit()
}

/**
 * remove() drops only the first occurrence, and addPromptEntry does not prevent duplicates. The
 * list is saved even when the id was absent.
 */
fun removePromptEntry(sectionId: String) {
    val promptList = promptList
    promptList.remove(sectionId)
    savePromptList(promptList)
}

fun removeSelfAsContributor(activity: FlipboardActivity, section: Section) {
    // Normalizes the key to carry the "auth/" prefix. For example, "abc" becomes "auth/abc", while
    // "auth/abc" is left unchanged.
    val contributorKey = section.let {
        var key = section.remoteId
        if (!key.startsWith("auth/")) {
            key = "auth/$key"
        }
        key
    }

    FlipboardManager.instance.let { appState ->
        val magazine = appState.user.findMagazineByKey(contributorKey) ?: return
        val magazineTarget = magazine.magazineTarget
        if (magazineTarget != null) {
            val currentUserId = appState.user.userId
            // The current user's own commentary entry is the contributor to remove. If there is
            // none, no dialog is shown.
            val contributor = section.commentaries?.firstOrNull {
                it.userid == currentUserId
            }
            if (contributor != null) {
                val dialog = FLDialog()
                dialog.title = R.string.remove_self_as_contributor_warning_title
                dialog.message = String.format(
                        activity.getString(R.string.remove_self_from_contributors_alert_message_format),
                        section.title
                )
                dialog.positive = R.string.remove_self_as_contributor_button
                dialog.negative = R.string.cancel
                dialog.listener = object : DialogActionListener {
                    override fun onPositive(dialog: DialogFragment) {
                        section.removeContributor(magazineTarget, contributor, object : FollowSuggestionSource.Callback<Map<String, Any?>>() {
                            override fun onSuccess(result: Map<String, Any?>) {
                                appState.user.refreshUser()
                                // A magazine that stays visible is refreshed in place. Otherwise
                                // the screen is closed, with finish posted to the UI thread and
                                // skipped if the activity is no longer alive.
                                if (magazine.isMagazineVisible) {
                                    SectionRefresher.refresh(section, false, false)
                                } else {
                                    if (activity.isAlive) {
                                        appState.runOnUiThread { activity.finish() }
                                    }
                                }
                            }

                            override fun onError(message: String?) {
                                // The error toast is shown only while the activity is alive. The
                                // failure message from the server is not displayed.
                                if (activity.isAlive) {
                                    ToastUtil.showMessage(activity, activity.getString(R.string.default_error))
                                }
                            }
                        })
                    }
                }

                dialog.show(activity, "remove_self_from_contributors")
            }
        }
    }
}

/**
 * The whole list is written back as one JSON string under the same key that the getter reads.
 */
private fun savePromptList(promptList: MutableList<String>) {
    FlipboardManager.instance.prefs.edit().putString("group_magazine_prompt_list", JsonUtils.toJson(promptList)).apply()
}

/**
 * Does nothing if the activity is no longer alive.
 */
fun handleInvite(activity: FlipboardActivity, smartMagazine: Section, invite: Invite) {
    if (!activity.isAlive) {
        return
    }
    // A signed-out user gets the login screen, with an extra asking for the invite dialog
    // afterwards. The current activity finishes, so the invite is not shown now.
    if (!FlipboardManager.instance.user.isSignedIn) {
        FlipboardManager.instance.prefs.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
        val loginIntent = LinkOpener.createLoginIntent(activity)
        loginIntent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(loginIntent)
        activity.finish()
    } else {
        showAcceptInviteDialog(activity, smartMagazine, invite)
    }
}

/**
 * performActionAfterLogin runs only when the login started with request code 10026 reports
 * success. Cancel finishes the activity unless the user already contributes to the section.
 */
fun showLoginForInvite(activity: FlipboardActivity, section: Section, invite: Invite,
                       performActionAfterLogin: () -> Unit) {
    val dialog = FLDialog()
    dialog.title = R.string.smartlink_login_invite_title
    dialog.message = StringUtils.format(activity.getString(R.string.smartlink_login_invite_message),
            invite.title)
    dialog.positive = R.string.smartlink_login_invite_positive
    dialog.negative = R.string.cancel
    dialog.listener = object : DialogActionListener {

        override fun onPositive(dialog: DialogFragment) {
            AccountLoginActivity.startForResult(activity, "invite", requestCode = 10026,
                    onResult = { loginResult: LoginResult ->
                        if (loginResult.isSuccess) {
                            performActionAfterLogin.invoke()
                        }
                    })
        }

        override fun onNegative(dialog: DialogFragment) {
            if (!section.isContributor) {
                activity.finish()
            }
        }

    }
    dialog.show(activity.supportFragmentManager, "create_for_invite")
}

private fun showAcceptInviteDialog(activity: FlipboardActivity, smartMagazine: Section,
                                   invite: Invite) {
    val groupMagazine = smartMagazine.isGroupMagazine

    // Group magazines get a modal dialog, and every other section gets the invite bottom sheet.
    if (groupMagazine) {
        val title = activity.getString(R.string.accept_invite_dialog_title)
        val message = StringUtils.format(activity.getString(R.string.invite_dialog_message),
                invite.authorDisplayName, invite.title)
        val dialog = Franchisable.create(activity, title, message, true, false)
        dialog.setPositive(R.string.yes) {
            // Sign-in is checked again at tap time, so a signed-out user is asked to log in before
            // the invite is accepted.
            if (!SignInUtil.isSignedIn()) {
                showLoginForInvite(activity, smartMagazine, invite) {
                    acceptInviteAfterLogin(activity, smartMagazine, invite, dialog)
                }
            } else {
                acceptInviteAfterLogin(activity, smartMagazine, invite, dialog)
            }
        }
        dialog.addCancel(R.string.no)
        dialog.show()
    } else {
        // The same invite arriving again with a later fetch keeps the sheet already showing.
        if (activity.bottomSheet.sheetView is InviteSheetView) return
        // Both the sheet callback and the dismiss listener read this flag, so it decides whether
        // dismissing the sheet relaunches the app.
        var inviteSheetRespondedWithYes = false
        val sheetView = InviteSheetView(activity)
        sheetView.setup(smartMagazine, invite) {
            // The flag must be set before dismissSheet, because dismissing triggers onDismissed,
            // which reads it.
            inviteSheetRespondedWithYes = it
            activity.bottomSheet.dismissSheet()
            if (it) {
                addPromptEntry(smartMagazine.remoteId)
                showGroupMagazineSnackbar(activity)
            }
        }
        val sheet = activity.bottomSheet
        val peekTranslation = DimensionUtils.getPeekSheetTranslation()
        sheet.setPeekSheetTranslation(peekTranslation)
        sheet.showWithSheetView(sheetView, BottomSheetSlideCallback())
        // Any dismissal without a yes, including a no answer, starts LaunchActivity in a cleared
        // new task. The listener then removes itself, so it runs at most once.
        sheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                if (!inviteSheetRespondedWithYes) {
                    val context = sheet.context
                    val newIntent = LaunchActivity.newIntent(context, "group_magazine_not_now")
                    newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(newIntent)
                }
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }
}

/**
 * The snackbar waits 1000 ms and uses the tablet or phone wording depending on the device type.
 */
private fun showGroupMagazineSnackbar(activity: FlipboardActivity) {
    FlipboardManager.instance.postDelayed(1000L) {
        val text = when {
            FlipboardManager.instance.isTablet -> R.string.group_magazine_created_made_contributor_tablet
            else -> R.string.group_magazine_created_made_contributor_phone
        }
        ViewUtil.showSnackbar(activity.bottomSheet, activity, text, 0)
    }
}

/**
 * Appends without checking for duplicates, so accepting the same section twice stores its id
 * twice.
 */
private fun addPromptEntry(sectionId: String) {
    val promptList = promptList
    promptList.add(sectionId)
    savePromptList(promptList)
}

/**
 * If the section id is in the list, a snackbar with an action is shown and one occurrence is
 * removed. Later calls then stay silent unless the id was stored more than once.
 */
fun dismissPrompt(activity: FlipboardActivity, section: Section) {
    val promptList = promptList
    var containsSectionId = false
    // This loop is a contains check on remoteId.
    for (sectionId in promptList) {
        if (sectionId == section.remoteId) {
            containsSectionId = true
            break
        }
    }
    if (containsSectionId) {
        ViewUtil.showSnackbarWithAction(activity.bottomSheet, activity, R.string.snackbar_content_added_text,
                R.string.snackbar_content_added_action) { view ->
            SectionTracking.trackOpenFromSnackbar(activity, section)
            SectionTracking.trackSnackbarDismissed(section)
        }
        promptList.remove(section.remoteId)
        savePromptList(promptList)
    }
}

/**
 * The progress text replaces the dialog message, and the dialog stays open until acceptInvite
 * reports back. Failures only close the dialog, because acceptInvite shows its own error dialog.
 */
private fun acceptInviteAfterLogin(activity: FlipboardActivity, section: Section, invite: Invite, dialog: Franchisable) {
    dialog.setMessage(activity.resources.getString(R.string.dialog_progress))
    acceptInvite(activity, section, invite) { success ->
        dialog.dismiss()
        if (success) {
            addPromptEntry(section.remoteId)
            showGroupMagazineSnackbar(activity)
        }
    }
}

/**
 * The usage event is submitted before the request, whatever its outcome. callback may be null. It
 * receives true once the section has content, or false after the error dialog is dismissed.
 */
fun acceptInvite(activity: FlipboardActivity, smartMagazine: Section, invite: Invite,
                 callback: ((success: Boolean) -> Unit)?) {
    val event = UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite,
            UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
    event.set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
    event.submit()

    FlipboardManager.instance.let { appState ->
        appState.flapClient.client.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
                .map { if (it.success) it else throw flipboard.service.ServiceException(it.errormessage) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // On first launch, the first-launch flag is marked done and the user cache is
                    // cleared before the user is refreshed.
                    if (appState.isFirstLaunch()) {
                        appState.setFirstLaunchDone()
                        appState.user.clearCache()
                    }
                    appState.user.refreshUser()
                    // An unpopulated section reports success only after its refresh sends an end
                    // message. The observer is added before the refresh starts so that message
                    // cannot be missed, and it removes itself once the message arrives.
                    if (!smartMagazine.isPopulated) {
                        smartMagazine.addObserver(object : Observer<Section, Section.Message, Any?> {
                            override fun onEvent(fromSection: Section, msg: Section.Message, arg2: Any?) {
                                if (msg.isEndMessage) {
                                    fromSection.removeObserver(this)
                                    appState.runOnUiThread { callback?.invoke(true) }
                                }
                            }
                        })
                        SectionRefresher.refresh(smartMagazine, true, false)
                    } else {
                        callback?.invoke(true)
                    }
                }
                .doOnNext { acceptInviteResponse: AcceptInviteResponse ->
                    val firstTocSection = acceptInviteResponse.results?.firstOrNull()
                    // The first returned TOC section becomes a favorite and is tracked only when
                    // the response reports it was created.
                    if (firstTocSection != null) {
                        if (acceptInviteResponse.created) {
                            val section = Section(firstTocSection)
                            val byExtensionCreated = FavoritesRepository.addFavorite2(section, "toc")
                            SectionTracking.trackSectionAccepted(byExtensionCreated, activity, "toc", section,
                                    UsageEvent.EventDataType.group_magazine_invite_accept,
                                    UsageEvent.MethodEventData.group_magazine_invite_accept, "group_magazine_invite_accept", false)
                        }
                    }
                }
                .doOnError {
                    // The failure callback runs from the dialog's onDismiss, so the caller waits
                    // until the user closes the error dialog.
                    val dialog = FLDialog()
                    dialog.title = R.string.invite_dialog_accept_error_title
                    dialog.setMessage(R.string.cannot_connect)
                    dialog.positive = R.string.ok
                    dialog.listener = object : DialogActionListener {
                        override fun onDismiss(dialog: DialogFragment?) {
                            callback?.invoke(false)
                        }
                    }
                    dialog.show(activity.supportFragmentManager, "accept_invite")
                }.subscribe(EditionChangedEvent())
    }
}
