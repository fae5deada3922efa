package flipboard.test

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonObject
import flipboard.activities.LaunchActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.SignInUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.FlapServer

/** Base of the home and navigation tests: the start path of a returning user, and signing in. */
abstract class HomeTest : AppTest() {

    protected val manager: FlipboardManager get() = FlipboardManager.instance

    /** Signs in as a seed account (password `<username>-pass-1`) the way the login screen does. */
    protected fun signIn(username: String) {
        var done = false
        var failure: String? = null
        SignInUtil.loginWithPassword(username, "$username-pass-1", null, false, object : SignInUtil.SignInListener {
            override fun onSignInSuccess(signInMethod: SignInUtil.SignInMethod, isExistingUser: Boolean, credential: SignInUtil.UserCredential?) {
                done = true
            }

            override fun onSignInFailure(message: String?, credential: SignInUtil.UserCredential?) {
                failure = message ?: "sign-in failed"
            }
        })
        waitFor(20, "sign-in of $username") { failure?.let { throw AssertionError(it) }; done }
    }

    /** Runs [block] with the config's TV tab ("thanks") turned on, and puts the config back after. */
    protected fun withTvTab(block: () -> Unit) {
        waitFor(what = "config") { AppConfig.current().pushNotificationSettingsGrouped != null }
        val config = AppConfig.current()
        val saved = config.showThanks to config.showThanksForNonSamsungDevices
        config.showThanks = true
        config.showThanksForNonSamsungDevices = true
        try {
            block()
        } finally {
            config.showThanks = saved.first
            config.showThanksForNonSamsungDevices = saved.second
        }
    }

    /** Starts the app from its launcher icon and returns the intent of the screen it opened. */
    protected fun launchApp(): Intent {
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        return nextStarted()
    }

    /** The usage events of [action] the app uploaded, with their event_data. */
    protected fun usage(action: String): List<JsonObject> =
        server.usageEvents().filter { it["event_action"]?.asString == action }.mapNotNull { it.getAsJsonObject("event_data") }

    protected fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** The parameter values (query and form) of a request the server got. */
    protected fun FlapServer.Logged.params(): List<String> = (query.values + form.values).flatten()

    protected fun nextStarted(): Intent =
        shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity was started")

    /** Creates, starts and resumes the activity [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> open(intent: Intent): ActivityController<T> {
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup()
    }
}
