package helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInUtil

/** Usage events of the sign-in screen, and the checks it makes before it talks to the server. */
object LoginUsage {

    /** The screen opened at [step] (a step's usage name). */
    @JvmStatic
    fun logEnter(inFirstLaunch: Boolean, step: String, navFrom: String?) {
        event(UsageEvent.EventAction.enter, inFirstLaunch, step, navFrom)
            .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else methodEventData())
            .submit()
    }

    /**
     * The screen was left at [step]: [success] is 1 after a sign-in with [signInMethod], 0 when
     * the user gave up. A successful exit tells whether the account was new and whether its
     * credential came from the saved passwords.
     */
    @JvmStatic
    fun logExit(
        inFirstLaunch: Boolean,
        step: String,
        navFrom: String?,
        signInMethod: SignInUtil.SignInMethod?,
        isExistingUser: Boolean,
        credential: SignInUtil.UserCredential?,
        success: Int
    ) {
        val method = when {
            success == 0 -> methodEventData()
            isExistingUser -> UsageEvent.MethodEventData.existing_user
            else -> UsageEvent.MethodEventData.new_user
        }
        event(UsageEvent.EventAction.exit, inFirstLaunch, step, navFrom)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.success, success)
            .set(UsageEvent.CommonEventData.target_id, signInMethod?.serviceId)
            .setProperty("smart_lock", credential?.fromSmartLock == true)
            .submit()
    }

    /** A sign-in with [method] was started. */
    @JvmStatic
    fun logSignInStart(inFirstLaunch: Boolean, navFrom: String?, method: SignInUtil.SignInMethod) {
        event(UsageEvent.EventAction.tap_action, inFirstLaunch, "sign_in", navFrom)
            .set(UsageEvent.CommonEventData.target_id, method.serviceId)
            .submit()
    }

    /** Who is signing in: a guest user, or someone already signed in who adds an account. */
    @JvmStatic
    fun methodEventData(): UsageEvent.MethodEventData =
        if (FlipboardManager.instance.user.isAnonymous()) UsageEvent.MethodEventData.anonymous_user
        else UsageEvent.MethodEventData.existing_user

    /** True when the device has no network connection. */
    @JvmStatic
    fun isOffline(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun event(action: UsageEvent.EventAction, inFirstLaunch: Boolean, type: String, navFrom: String?): UsageEvent =
        UsageEvent.create(action, if (inFirstLaunch) UsageEvent.EventCategory.firstlaunch else UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
}
