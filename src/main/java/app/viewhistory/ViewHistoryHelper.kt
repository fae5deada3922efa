/*
 * Records viewed items in the view history database and drives the history UI: section lookup,
 * educational tooltips and the clear confirmation. Preferences hold the shared state.
 * view_history_has_items is set after an insert and cleared after a clear, and a seen flag marks
 * each tooltip as shown. When the user comms API is disabled, each tooltip shows locally.
 * Otherwise it fetches a user comm by id, marks itself seen on success and removes both seen flags
 * on error. Tooltip display and dismissal, the clear tap and its confirmation are each reported as
 * usage events.
 */
package app.viewhistory

import extensions.findActivity
import ads.nativead.showUserComm as showUserCommWithDefaults
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.annotation.StringRes
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.Tooltip
import flipboard.gui.section.SectionLauncher
import flipboard.history.ViewHistoryDatabase
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.UserCommsItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rx.ObserverAdapter
import utils.ViewUtils

/**
 * Util object to handle creating and inserting ViewHistoryEntity Items and displaying View History
 * info (clear confirmations, educational tooltips).
 */
object ViewHistoryHelper {
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // GlobalScope runs the suspend insert off the caller's thread and ties it to no screen.
        // Unsupported items are dropped without touching preferences, and the has-items flag is
        // written only after the insert returns.
        GlobalScope.launch {
            ViewHistoryEntity.fromFeedItem(item)?.let {
                ViewHistoryDatabase.instance.viewHistoryDao().insert(it)
                PreferenceStore.main().edit().putBoolean("view_history_has_items", true)
                    .apply()
            }
        }
    }

    fun getViewHistorySection(context: Context): Section {
        // The result of fromSectionIdWithMap is discarded; the section returned is looked up by
        // the same synthetic id on the current user.
        SectionLauncher.fromSectionIdWithMap(
            "flipboard/synthetic/view_history",
            null,
            context.getString(R.string.view_history_title)
        )
        return FlipboardManager.instance.user.sectionById("flipboard/synthetic/view_history")
    }

    fun getItemTitle(validItem: ValidItem<FeedItem>): String? {
        // Only the three kinds that fromFeedItem keeps carry a title here; any other ValidItem
        // gives null.
        return when (validItem) {
            is PostItem -> validItem.title
            is SectionLinkItem -> validItem.title
            is VideoItem -> validItem.title
            else -> null
        }
    }

    fun getSourceName(validItem: ValidItem<FeedItem>): String {
        // Uses the author's section-link title when the item implements AuthorInterface and both
        // the link and the title are non-null; otherwise it falls back to the source domain.
        return (validItem as? AuthorInterface)?.authorSectionLink?.title ?: validItem.sourceDomain
    }

    /**
     * Shows the educational tooltip if needed. View History must exist (hasItems).
     */
    fun maybeShowTooltip(anchorView: View) {
        if (isEduPending()) {
            // On the local path, the tooltip is marked seen as soon as it is queued, because
            // showTooltip only posts it to the view.
            if (AppConfig.instance().disableUserCommsApi) {
                showTooltip(
                    anchorView,
                    R.string.view_history_edu_copy,
                    UsageEvent.ItemType.history_tooltip
                )
                markEduSeen()
            } else {
                // Only a delivered user comm marks the tooltip seen. A failed fetch removes both
                // seen flags, so the general and home tooltips can both be retried on a later
                // call.
                ViewUtils.applySchedulers(FlipboardManager.instance.flapClient.getUserCommsById("history_tooltip"))
                    .doOnNext { userCommsItem -> onEduLoaded(anchorView, userCommsItem) }
                    .doOnError { onEduError(it) }
                    .subscribe(ObserverAdapter())
            }
        }
    }

    private fun isEduPending(): Boolean {
        // Both preferences default to false, so with no recorded history nothing is pending.
        return !PreferenceStore.main().getBoolean("view_history_edu_seen", false) &&
                PreferenceStore.main().getBoolean("view_history_has_items", false)
    }

    private fun isHomeEduPending(): Boolean {
        // Because the general tooltip must still be pending, once it is marked seen the home
        // tooltip no longer shows.
        return isEduPending() && !PreferenceStore.main().getBoolean("view_history_home_edu_seen", false)
    }

    private fun onEduLoaded(
        anchorView: View,
        userCommsItem: UserCommsItem
    ) {
        // The user comm is shown from the activity hosting the anchor, and the tooltip is marked
        // seen only after that call.
        val activity = anchorView.findActivity()
        userCommsItem.showUserCommWithDefaults(activity, anchorView)
        markEduSeen()
    }

    private fun onEduError(throwable: Throwable) {
        // Clear both edu flags after a failed fetch
        PreferenceStore.main().edit()
            .remove("view_history_edu_seen")
            .remove("view_history_home_edu_seen")
            .apply()
    }

    /**
     * Shows the home educational tooltip if needed. View History must exist (hasItems).
     * Returns true if the tooltip is shown.
     */
    fun maybeShowHomeTooltip(anchorView: View): Boolean {
        // Returns true whenever the home tooltip is pending. On the fetch path, this includes a
        // user comm that has not appeared yet or that later fails.
        if (isHomeEduPending()) {
            if (AppConfig.instance().disableUserCommsApi) {
                showTooltip(
                    anchorView,
                    R.string.view_history_home_edu_copy,
                    UsageEvent.ItemType.history_profile_tab_tooltip
                )
                // Only the home flag is set here, so the general tooltip can still show later.
                markHomeEduSeen()
            } else {
                ViewUtils.applySchedulers(FlipboardManager.instance.flapClient.getUserCommsById("history_profile_tab_tooltip"))
                    .doOnNext { userCommsItem -> onHomeEduLoaded(anchorView, userCommsItem) }
                    .doOnError { onHomeEduError(it) }
                    .subscribe(ObserverAdapter())
            }
            return true
        }
        return false
    }

    private fun onHomeEduLoaded(
        anchorView: View,
        userCommsItem: UserCommsItem
    ) {
        val activity = anchorView.findActivity()
        userCommsItem.showUserCommWithDefaults(activity, anchorView)
        // Marks only the home tooltip seen, leaving the general flag as it was.
        markHomeEduSeen()
    }

    /**
     * Matches onEduError, so a failed home fetch also makes the general tooltip pending again.
     */
    private fun onHomeEduError(throwable: Throwable) {
        // Clear both edu flags after a failed fetch
        PreferenceStore.main().edit()
            .remove("view_history_edu_seen")
            .remove("view_history_home_edu_seen")
            .apply()
    }

    private fun markEduSeen() {
        PreferenceStore.main().edit().putBoolean("view_history_edu_seen", true)
            .apply()
    }

    private fun markHomeEduSeen() {
        PreferenceStore.main().edit().putBoolean("view_history_home_edu_seen", true)
            .apply()
    }

    private fun showTooltip(
        anchorView: View,
        @StringRes tipRes: Int,
        type: UsageEvent.ItemType
    ) {
        // The ref is shared between the posted code and the dismiss callback, so the callback can
        // read a show time that is stored after the tooltip is built.
        val tooltipShownAtTime = Ref.ObjectRef<Long?>()
        val context = anchorView.context
        // Posting defers building the tooltip until the anchor's message queue runs it on the UI
        // thread, after work already queued for the view.
        anchorView.post(Runnable {
            showTooltipWithTimer(
                context,
                anchorView,
                tipRes,
                tooltipShownAtTime,
                type
            )
        })
    }

    private fun showTooltipWithTimer(
        context: Context,
        anchorView: View,
        @StringRes tipRes: Int,
        tooltipShownAtTime: Ref.ObjectRef<Long?>,
        type: UsageEvent.ItemType
    ) {
        // The trailing lambda is the dismiss callback. It submits an exit user_comm event carrying
        // the tooltip type, the item type and, when known, the time spent.
        val tooltip = Tooltip(
            context, anchorView, Tooltip.Orientation.VERTICAL, true,
            ViewUtils.resolveColor(context, android.R.color.transparent),
            tipRes, null, true,
            {
                val tooltipDismissActionEvent = UsageEvent.create(
                    UsageEvent.EventAction.exit,
                    UsageEvent.EventCategory.user_comm
                )
                tooltipDismissActionEvent.set(
                    UsageEvent.CommonEventData.type,
                    UsageEvent.EventDataType.tooltip
                )
                tooltipDismissActionEvent.set(UsageEvent.CommonEventData.item_type, type)
                // The time spent is the gap since the stored show time: shown at 1000 ms and
                // dismissed at 4500 ms gives 3500. If dismissal happens before the time is stored,
                // the field is omitted.
                tooltipShownAtTime.element?.let { shownAt ->
                    tooltipDismissActionEvent.set(
                        UsageEvent.CommonEventData.time_spent,
                        System.currentTimeMillis() - shownAt
                    )
                }
                tooltipDismissActionEvent.submit(false)
            }
        )
        tooltip.isOutsideTouchable = true
        tooltip.setAutoDismiss(true)
        tooltip.show()
        // The show time is stored only after show() returns, just before the enter event is
        // submitted.
        tooltipShownAtTime.element = System.currentTimeMillis()
        val tooltipShownActionEvent =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        tooltipShownActionEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
        tooltipShownActionEvent.set(UsageEvent.CommonEventData.item_type, type)
        tooltipShownActionEvent.submit(false)
    }

    fun showClearDialog(context: Context, historyDatabase: ViewHistoryDatabase, onClearCallback: () -> Unit) {
        // The tap is logged before the dialog appears, so it is recorded even if the user then
        // cancels.
        val view = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        view.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
        view.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        view.submit()

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.clear_view_history_confirmation_title)
            .setMessage(R.string.clear_view_history_confirmation_message)
            // empty listener just to dismiss the dialog
            .setNegativeButton(R.string.view_history_negative, null)
            .setPositiveButton(R.string.view_history_positive) { dialog, _ ->
                onClearConfirmed(
                    onClearCallback,
                    historyDatabase,
                    dialog
                )
            }
            .show()
    }

    private fun onClearConfirmed(
        onClearCallback: () -> Unit,
        historyDatabase: ViewHistoryDatabase,
        dialog: DialogInterface
    ) {
        // The caller's callback runs first on the current thread. The clear then happens in the
        // background, and the confirmation event is submitted without waiting for it.
        onClearCallback()
        FlipboardManager.instance.runInBackground {
            // Room's clearAllTables refuses to run on the main thread. Resetting has-items
            // afterwards also stops both tooltips from being pending.
            historyDatabase.clearAllTables()
            PreferenceStore.main().edit().putBoolean("view_history_has_items", false)
                .apply();
        }

        val eventClearViewHistoryConfirmed =
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        eventClearViewHistoryConfirmed.set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.clear_view_history_confirmed
        )
        eventClearViewHistoryConfirmed.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        eventClearViewHistoryConfirmed.submit()
    }
}
