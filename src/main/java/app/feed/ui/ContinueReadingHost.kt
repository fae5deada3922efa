/*
 * Declares the contract a feed screen implements, plus a nested helper that offers to take the
 * user back to a scroll position once it passes a configured threshold. When the user-comms API is
 * disabled, the helper builds a local snackbar with an undo action and submits enter and exit
 * usage events around it. Otherwise it requests a server user-comm by id and shows it in the
 * view's activity. Both paths reach the host only through scrollToPosition, which they call with
 * the original position.
 */
package app.feed.ui

import ads.nativead.BindingExtensions
import flipboard.service.FlipboardManager
import ads.nativead.UserCommsUtil
import ads.nativead.ValueListener

import android.os.Bundle
import android.view.View

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import events.EditionChangedEvent

import flipboard.model.FeedItem
import flipboard.model.UserCommsItem
import flipboard.service.AppConfig
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import res.StringRes

import utils.ViewUtils

/**
 * Host of the "continue where you left off" snackbar.
 */
interface ContinueReadingHost {

    object ContinueReadingSnackbar {
        /**
         * Shows the "continue where you left off" prompt once [position] has reached the configured threshold.
         *
         * @param host host that implements the [ContinueReadingHost] interface
         */
        @JvmStatic
        fun showSnackbar(host: ContinueReadingHost, view: View, position: Int) {
            // Positions below the threshold show nothing; with a threshold of 20, position 19
            // returns at once and position 20 goes on to a prompt.
            if (position >= AppConfig.instance.undoScrollToTopThreshold) {
                // With the user-comms API disabled, a local snackbar is built here; otherwise the
                // prompt comes from the server's user comms.
                if (AppConfig.instance.disableUserCommsApi) {
                    // This mutable flag is shared by the action lambda and the dismissal callback.
                    var undone = false
                    // This start time lets the exit event report, in milliseconds, how long the
                    // snackbar was up.
                    val startTime = System.currentTimeMillis()
                    // 3500 is passed to Snackbar.make as a custom display duration in
                    // milliseconds.
                    val snackbar = Snackbar
                        .make(view, StringRes.continue_reading_message, 3500)
                        .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                super.onDismissed(transientBottomBar, event)
                                val usageEvent = UsageEvent.create(
                                    UsageEvent.EventAction.exit,
                                    UsageEvent.EventCategory.user_comm
                                )
                                usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                                usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                                usageEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                                if (undone) {
                                    usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                                }
                                usageEvent.set(
                                    UsageEvent.CommonEventData.time_spent,
                                    System.currentTimeMillis() - startTime
                                )
                                usageEvent.submit()
                            }
                        })
                    // The action sets undone before calling dismiss, so onDismissed already sees
                    // true and tags the exit event with accept; a timeout or swipe leaves it
                    // false.
                    snackbar.setAction(StringRes.undo_action) {
                        undone = true
                        host.scrollToPosition(position)
                        snackbar.dismiss()
                    }
                    snackbar.show()
                    // The enter event is submitted right after show, with the same type, display
                    // style and item_type values as the exit event.
                    val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                    usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                    usageEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                    usageEvent.submit()
                } else {
                    // The requested id equals the item_type used in the local path; the request is
                    // wrapped by ViewUtils.applySchedulers, and each emitted item is shown in the
                    // activity found from view.
                    ViewUtils.applySchedulers(FlipboardManager.instance.flapClient.getUserCommsById("continue_where_you_left_off_snackbar"))
                        .doOnNext { item: UserCommsItem ->
                            UserCommsUtil.showUserComm(
                                item, BindingExtensions.findActivity(
                                    view
                                ), view,
                                extra = null,
                                listener = object : ValueListener {
                                    // Any callback scrolls the host back to the saved position,
                                    // whatever value or id it carries.
                                    override fun onValue(value: String?, id: Int?) {
                                        host.scrollToPosition(position)
                                    }
                                }
                            )
                        }
                        .subscribe(EditionChangedEvent())
                }
            }
        }
    }

    val isSnackbarShown: Boolean

    val savedArguments: Bundle?

    fun scrollToPosition(position: Int)

    fun onCreate(savedInstanceState: Bundle?)

    fun onDestroy()

    fun setEmptyState(showEmpty: Boolean, animate: Boolean)

    val feedItems: List<FeedItem?>?

    val section: Section?

    val isLoading: Boolean

    fun refresh()

    /**
     * The snackbar's undo action calls scrollToPosition directly and never this method.
     */
    fun onUndoClicked()
}
