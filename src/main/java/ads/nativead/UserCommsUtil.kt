/*
 * Shows user communication items as a dialog, toast, snackbar, slide-up sheet or tooltip, chosen
 * from the item's type and display style, and reports a non-fatal error when a required title or
 * anchor view is missing. Each shown item logs an enter usage event, and every widget except the
 * toast logs an exit event when dismissed. Accept buttons go through executeAction, which may open
 * the action URL and then notifies the listener.
 */
package ads.nativead

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast

import app.R

import com.google.android.material.snackbar.Snackbar

import dialog.AlertDialogBuilder

import flipboard.gui.SlideUpSheet
import flipboard.gui.TooltipWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

import utils.ViewUtils

/**
 * Execute the action of the button that the user clicks as a part of the notice.
 */
private fun executeAction(activity: Activity, action: UserCommsAction?, baseUrl: String?, feedId: Int?, listener: ValueListener?) {
    // Only a URL action with a non-null baseUrl opens a view intent, and navFrom=snackbar is
    // appended whichever widget triggered the call.
    if (action?.type == UserCommsActionType.URL && baseUrl != null) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("navFrom", "snackbar")
                .build()
        intent.data = uri
        activity.startActivity(intent)
    }
    // The listener hears every action type, a null action included, with the action's own value
    // rather than baseUrl, plus the caller's feedId.
    listener?.onValue(action?.value, feedId)
}

/**
 * Tells whether the action is absent, a URL action with a value, or a custom action.
 */
fun hasValidAction(action: UserCommsAction?): Boolean {
    // Because && binds tighter than ||, a URL action needs a non-null value, a CUSTOM action
    // passes whatever its value, and a non-null action of any other type fails.
    return action == null || action.type == UserCommsActionType.URL && action.value != null || action.type == UserCommsActionType.CUSTOM
}

/**
 * Tells which UC types support an accept button
 */
fun UserCommsItem.isAcceptButtonVisible(): Boolean {
    // An invalid action hides the button for every type before the type-specific rules run.
    if (!hasValidAction(acceptButtonAction)) {
        return false
    }

    // This when is the returned value and has no else branch, so its four cases cover every
    // UserCommsType.
    return when (type) {
        UserCommsType.DIALOG -> !title.isNullOrEmpty()

        UserCommsType.DIRECT_RESPONSE -> when (displayStyleType) {
            UserCommsDisplayType.TOAST, UserCommsDisplayType.SNACKBAR -> !title.isNullOrEmpty()
            else -> false
        }

        // A tooltip without a display style is treated like a hint, so both allow the button when
        // a title is present.
        UserCommsType.TOOLTIP -> !title.isNullOrEmpty() && (displayStyleType == null || displayStyleType == UserCommsDisplayType.HINT)

        UserCommsType.EDU -> displayStyleType == UserCommsDisplayType.SLIDE_UP_SHEET
    }
}

private fun reportError(e: Throwable) {
    logNonFatal(e)
}

private fun logEnterEvent(item: UserCommsItem) {
    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
    event.set(UsageEvent.CommonEventData.type, item.type.toString())
    if (item.displayStyleType != null) {
        event.set(UsageEvent.CommonEventData.display_style, item.displayStyleType.toString())
    }
    event.set(UsageEvent.CommonEventData.item_type, item.id)
    event.submit()
}

/**
 * page_num is set only when feedId is given, and the accept target marks an exit that followed
 * acceptance.
 */
private fun logExitEvent(item: UserCommsItem, accepted: Boolean, feedId: Int? = null) {
    val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
    event.set(UsageEvent.CommonEventData.type, item.type.toString())
    if (item.displayStyleType != null) {
        event.set(UsageEvent.CommonEventData.display_style, item.displayStyleType.toString())
    }
    event.set(UsageEvent.CommonEventData.item_type, item.id)
    if (accepted) {
        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
    }
    if (feedId != null) {
        event.set(UsageEvent.CommonEventData.page_num, feedId)
    }
    event.submit()
}

/**
 * Show a user communication item if it matches the criteria for its display type,
 * otherwise report an error.
 *
 * @receiver User communication object to display
 * @param activity Used to show the message, and to start new activity on action
 * @param anchorView Needed to show the snack bar, anchor when showing the tool tip
 */
fun UserCommsItem.showUserComm(activity: Activity, anchorView: View? = null, acceptActionValue: String? = acceptButtonAction?.value,
                               displayTitle: String? = title, displayDescription: CharSequence? = description, listener: ValueListener? = null) {

    // Captured by the accept callbacks and read by the dismiss callbacks, so the exit event
    // reports acceptance only if an accept callback ran first.
    var actionTaken = false // Whether the user accepted
    when (type) {
        UserCommsType.DIALOG -> {
            if (displayTitle == null) {
                reportError((IllegalStateException("Tried to show a dialog without a title: $id")))
            } else {
                // Only a null title is rejected above, and the dialog passes its button argument
                // which as feedId to both executeAction and the negative button's listener call.
                val dialogBuidler = AlertDialogBuilder(activity)
                        .setUpperCaseTitle(displayTitle)
                        .setMessage(displayDescription)
                        .setPositiveButton(acceptButtonTitle) { _, which ->
                            executeAction(activity, acceptButtonAction, acceptActionValue, which, listener)
                            actionTaken = true
                        }
                        .setNegativeButton(closeButtonTitle) { _, which ->
                            listener?.onValue(null, which)
                        }
                        .setOnDismissListener { logExitEvent(this, actionTaken) }
                        .show()
                logEnterEvent(this)

                // Make hyperlinks clickable
                val tv: View? = dialogBuidler.findViewById(R.id.dialog_message)
                // The message view is looked up on what show() returned; if it is absent or not a
                // TextView, links in the description stay unclickable.
                if (tv is TextView) {
                    tv.movementMethod = LinkMovementMethod.getInstance()
                }
            }
        }

        UserCommsType.DIRECT_RESPONSE -> when (displayStyleType) {
            UserCommsDisplayType.TOAST -> {
                // The title is not checked here, and no exit event is logged for a toast because
                // nothing observes its dismissal.
                Toast.makeText(activity, displayTitle, Toast.LENGTH_LONG).show()
                logEnterEvent(this)
            }

            // A non-empty title and an anchor view are both required; the snackbar's duration
            // comes from the item.
            UserCommsDisplayType.SNACKBAR -> if (displayTitle.isNullOrEmpty() || anchorView == null) {
                reportError(IllegalStateException("Tried to show a snackbar without an anchor view or a title: $id"))
            } else {
                // The accept action gets a fixed -3 as feedId, and onDismissed logs the exit for
                // any dismissal event.
                Snackbar.make(anchorView, displayTitle, duration)
                        .setAction(acceptButtonTitle) { executeAction(activity, acceptButtonAction, acceptActionValue, -3, listener).also { actionTaken = true } }
                        .addCallback(object : Snackbar.Callback() {
                            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                super.onDismissed(snackbar, event)
                                logExitEvent(this@showUserComm, actionTaken)
                            }
                        })
                        .show()
                logEnterEvent(this)
            }
            else -> reportError(IllegalStateException("Given display style $displayStyleType not supported for $id"))
        }

        UserCommsType.EDU -> if (displayStyleType == UserCommsDisplayType.SLIDE_UP_SHEET) {
            // The setters return the sheet, hence the reassignments; the accept action gets a
            // fixed -1 as feedId.
            var sheet = SlideUpSheet.create(activity, displayTitle, displayDescription).setOnDismissListener {
                logExitEvent(this, actionTaken)
            }

            if (!closeButtonTitle.isNullOrEmpty()) {
                sheet = sheet.setNegativeButton(closeButtonTitle)
            }

            // With a null action no positive button is added, so an EDU item that
            // isAcceptButtonVisible accepts may still show no accept button.
            if (!acceptButtonTitle.isNullOrEmpty() && acceptButtonAction != null) {
                sheet = sheet.setPositiveButton(acceptButtonTitle) {
                    executeAction(activity, acceptButtonAction, acceptActionValue, -1, listener)
                    actionTaken = true
                }
            }
            sheet.show()
            logEnterEvent(this)
        } else {
            reportError(IllegalStateException("Given display style not supported: $displayStyleType"))
        }

        UserCommsType.TOOLTIP -> {
            if (anchorView == null || displayTitle == null) {
                reportError(IllegalStateException("Tried to show a tooltip without an anchor view or a title: $id"))
            } else {
                val isHint = displayStyleType == UserCommsDisplayType.HINT
                // The exit event always records accepted as false, since a tooltip has no accept
                // button.
                val popupWindow = TooltipWindow(activity, anchorView, orientation,
                        backgroundColor = ViewUtils.resolveColor(activity, android.R.color.transparent),
                        text = displayTitle, isHint = isHint, onDismiss = { logExitEvent(this, false) })
                popupWindow.isOutsideTouchable = true
                popupWindow.setDismissOnTouch(true)

                // Showing and the enter event are posted to run later, so the enter event is
                // logged only once the popup has been shown.
                FlipboardManager.instance.post {
                    popupWindow.show()
                    logEnterEvent(this)
                }
            }
        }
    }
}
