/*
 * Handles first-launch tasks: startup dialogs, default sections, an offline notice and firstlaunch
 * usage events. showStartupDialogs shows at most one of two messages (account required or
 * smartlink), and each message is used up once it has been read. The delayed check in
 * showDelayedDialog then runs after the message's positive button is pressed, or after 1.5 seconds
 * when there is no message; that check may warn about an unsupported screen size. The dialogShown
 * flag keeps that check from being queued twice, and isWarningAllowed rate-limits warnings through
 * timestamps kept in prefs. The enter, exit and tap events take their method from getSignupMethod
 * unless the user continued without an account.
 */
package ads.nativead

import android.text.format.DateUtils
import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import dialogs.DialogActionListener
import dialogs.FLDialog
import firstlaunch.FirstLaunchState
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInUtil
import res.StringRes

object FirstLaunchHelper {
    /**
     * Set when the delayed check is scheduled and cleared only when the activity is inactive at
     * run time, so once the check has run it stays true and later calls do nothing.
     */
    private var dialogShown: Boolean = false

    /**
     * Returns true only when neither the per-type weekly limit nor the shared daily limit blocks,
     * and records both timestamps before returning; a stored 0 means never warned.
     */
    private fun isWarningAllowed(warningType: String): Boolean {

        val now = System.currentTimeMillis()

        // no more than one warning per week
        val lastWarned = FlipboardManager.instance.prefs.getLong("warned_" + warningType, 0)
        // Example: a compat warning 3 days ago gives now < last + 7 days, so false; a compat
        // warning 8 days ago but any warning 20 hours ago is blocked by the daily check below.
        if (lastWarned > 0 && now < (lastWarned + 7 * DateUtils.DAY_IN_MILLIS)) {
            return false
        }

        // no more than one warning per day
        val lastGenericWarned = FlipboardManager.instance.prefs.getLong("warned_last", 0)
        if (lastGenericWarned > 0 && now < (lastGenericWarned + DateUtils.DAY_IN_MILLIS)) {
            return false
        }

        // record the warning
        val editor = FlipboardManager.instance.prefs.edit()
        // Writing both keys here means a true result uses up the allowance, so callers should only
        // ask when they will actually show the warning.
        editor.putLong("warned_last", now)
        editor.putLong("warned_" + warningType, now)
        editor.apply()
        return true
    }

    @JvmStatic
    fun showStartupDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.intent
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // Removing the extra stops the dialog from showing again if this method later runs
            // against the same intent.
            intent.removeExtra("extra_show_invite_dialog")
            val f = FLDialog()
            f.setTitleId(StringRes.account_required_dialog_title)
            f.setMessageId(StringRes.account_required_dialog_label)
            f.setPositiveButtonId(StringRes.go_back)
            f.setCancelable(false)
            f.setDialogActionListener(object : DialogActionListener {
                override fun onPositiveClick(dialog: DialogFragment) {
                    // After a message, the delayed check waits 300 ms, versus 1500 ms when no
                    // message was shown.
                    showDelayedDialog(flipboardActivity, 300)
                }
            })
            f.show(flipboardActivity.supportFragmentManager, "account_required")
        } else {
            if (FlipboardManager.instance.prefs.getBoolean("show_firstlaunch_smartlink_message", false)) {
                val editor = FlipboardManager.instance.prefs.edit()
                // The pref is removed before the dialog is shown, so the smartlink message appears
                // at most once per setting of the flag.
                editor.remove("show_firstlaunch_smartlink_message")
                editor.apply()
                val f = FLDialog()
                f.setTitleId(StringRes.follow_link_dialog_title)
                f.setMessageId(StringRes.follow_link_dialog_label)
                f.setPositiveButtonId(StringRes.go_back)
                f.setCancelable(false)
                f.setDialogActionListener(object : DialogActionListener {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        showDelayedDialog(flipboardActivity, 300)
                    }
                })
                f.show(flipboardActivity.supportFragmentManager, "smartlink_message")
            } else {
                showDelayedDialog(flipboardActivity, 1500)
            }

        }
    }

    /**
     * Adds each default topic-picker section from the first-launch config to the user; a null
     * config or null list adds nothing.
     */
    fun addFirstRunSections() {
        val launch = FirstLaunchState.configFirstLaunch
        val sections = if (launch == null) null else launch.TopicPickerDefaultSections
        if (sections != null) {
            val user = FlipboardManager.instance.user
            val end = sections.size - 1
            for ((i, section) in sections.withIndex()) {
                val flintSection = Section(section, section.title)
                // Only the last section passes true as the fourth argument; with three sections, i
                // = 0 and 1 pass false and i = 2 passes true.
                user.addSection(flintSection, -2, true, i == end, "firstlaunch", null, null)
            }
        }
    }

    /**
     * Returns true if the no network dialog is being shown.
     */
    fun showNoNetworkDialogIfOffline(flipboardActivity: FlipboardActivity): Boolean {
        if (FlipboardManager.instance.networkManager.isConnected) {
            return false
        }
        val noNetworkDialog = FLDialog()
        noNetworkDialog.setTitleId(StringRes.player_error_offline_title)
        noNetworkDialog.setMessageId(StringRes.player_error_offline_label)
        noNetworkDialog.setPositiveButtonId(StringRes.go_back)
        noNetworkDialog.show(flipboardActivity.supportFragmentManager, "no_network")
        return true
    }

    // Create firstlaunch event
    fun createFirstLaunchEvent(action: UsageEvent.EventAction): UsageEvent {
        // An onboardingState of 2 always reports new_user; 3 sets nav_from to home_carousel; any
        // other value uses getSignupMethod and firstlaunch.
        val onboardingState = OnboardingPrefs.onboardingState
        val usageEvent = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usageEvent.set(UsageEvent.CommonEventData.method,
                if (onboardingState == 2) UsageEvent.MethodEventData.new_user else getSignupMethod())
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (onboardingState == 3) "home_carousel" else "firstlaunch")
        return usageEvent
    }

    fun getSignupMethod(): UsageEvent.MethodEventData {
        val user = FlipboardManager.instance.user
        // Gives unknown until the user is initialized, then anonymous_user or existing_user
        // depending on isAnonymous.
        return if (user.isInitialized) if (user.isAnonymous) UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
    }

    fun submitEnterEvent(isUserContinueWithout: Boolean, page: String, navFrom: String) {
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        // Continuing without an account overrides both nav_from (continue) and method (unknown);
        // this is the only event here submitted with the true argument.
        enterEvent.set(UsageEvent.CommonEventData.nav_from, if (isUserContinueWithout) "continue" else navFrom)
        enterEvent.set(UsageEvent.CommonEventData.method,
                if (isUserContinueWithout) UsageEvent.MethodEventData.unknown else getSignupMethod())
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        enterEvent.set(UsageEvent.CommonEventData.url, page)
        enterEvent.submit(true)
    }

    /**
     * Using these parameters you should be able to track what exactly happened during firstlaunch
     *
     * @param isUserContinueWithout whether user clicked on "Continue without account"
     * @param page current page
     * @param navFrom where user navigated from
     * @param account sign-in method the user picked
     * @param isSignIn *true* if an existing user signed in, *false* if a new account was created
     * @param credential Smart Lock credential, if any
     * @param result sign-in result code, 1 on success
     */

    fun submitExitEvent(isUserContinueWithout: Boolean, page: String, navFrom: String, account: SignInUtil.SignInMethod?, isSignIn: Boolean, credential: SignInUtil.UserCredential?, result: Int) {
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        exitEvent.set(UsageEvent.CommonEventData.nav_from, if (isUserContinueWithout) "continue" else navFrom)
        // A result of 0 follows the same rule as the enter and tap events; any other result picks
        // existing_user or new_user from isSignIn alone, e.g. result 1 with isSignIn false gives
        // new_user.
        exitEvent.set(UsageEvent.CommonEventData.method,
                when (result) {
                    0 -> if (isUserContinueWithout) UsageEvent.MethodEventData.unknown else getSignupMethod()
                    else -> if (isSignIn) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
                })
        exitEvent.set(UsageEvent.CommonEventData.target_id, account)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        exitEvent.set(UsageEvent.CommonEventData.success, result)
        // Smart Lock details are added only on success with a Smart Lock credential, with
        // item_type telling a saved credential from a sign-in hint.
        if (result == 1 && credential != null && credential.isFromSmartLock) {
            exitEvent.set(UsageEvent.CommonEventData.partner_id, "smartlock")
            exitEvent.set(UsageEvent.CommonEventData.item_type, if (credential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        exitEvent.set(UsageEvent.CommonEventData.url, page)
        // On a successful sign-in, pending link data from FirstLaunchState is attached, and a
        // non-null url replaces the page url set just above.
        if (result == 1 && isSignIn) {
            val launchState = FirstLaunchState
            val sectionId = launchState.sectionId
            if (sectionId != null) {
                exitEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            }
            val url = launchState.url
            if (url != null) {
                exitEvent.set(UsageEvent.CommonEventData.url, url)
            }
            val referUrl = launchState.referUrl
            if (referUrl != null) {
                exitEvent.set(UsageEvent.CommonEventData.refer_url, referUrl)
            }
            // Clear the pending link data once it has been reported
            launchState.sectionId = null
            launchState.linkType = null
            launchState.url = null
            launchState.referUrl = null
        }
        exitEvent.submit()

        // Track new user creation with Adjust
        val EVENT_TOKEN_ADJUST_NEW_USER = "YOUR_ADJUST_EVENT_TOKEN"
        // The Adjust event fires only when a new account was created successfully, that is result
        // 1 with isSignIn false.
        if (result == 1 && !isSignIn) {
            val event = AdjustEvent(EVENT_TOKEN_ADJUST_NEW_USER)
            Adjust.trackEvent(event)
        }
    }

    fun submitTapEvent(isUserContinueWithout: Boolean, navFrom: String, signInMethod: SignInUtil.SignInMethod) {
        val tapEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch)
        tapEvent.set(UsageEvent.CommonEventData.nav_from, if (isUserContinueWithout) "continue" else navFrom)
        tapEvent.set(UsageEvent.CommonEventData.method,
                if (isUserContinueWithout) UsageEvent.MethodEventData.unknown else getSignupMethod())
        // target_id carries the sign-in method that was tapped; nav_from and method follow the
        // same continue-without-account rule as the enter event.
        tapEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        tapEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        tapEvent.submit()
    }

    private fun showDelayedDialog(activity: FlipboardActivity, timeFromNow: Long) {
        // Only the first call schedules the check; later calls return while the flag is set.
        if (dialogShown) return
        dialogShown = true
        FlipboardManager.instance.postDelayed(timeFromNow) {
            if (!activity.isActive) {
                // Clearing the flag lets a later call with a live activity schedule the check
                // again.
                dialogShown = false
                return@postDelayed
            }

            // isWarningAllowed runs only when the screen size is not OK, so its timestamps are
            // recorded only when the warning is actually shown.
            if (!FlipboardManager.instance.isScreenSizeOk && isWarningAllowed("compat")) {
                val d = FLDialog()
                d.setPositiveButtonId(StringRes.go_back)
                d.setMessageId(StringRes.incompatible_device_message)
                d.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }
}
