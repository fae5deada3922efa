package push

import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.util.Logger
import io.reactivex.schedulers.Schedulers

/**
 * Keeps the server told which user gets this device's push notifications. The messaging service
 * hands over its token with [onNewToken]; the token is registered for the current user and
 * unregistered for a user that goes away.
 */
object PushManager {

    private const val PREF_TOKEN = "push_registration_token"
    private const val PREF_REGISTERED_UID = "push_registered_uid"
    private val logger = Logger.create("push")

    private val token: String?
        get() = PreferenceStore.main().getString(PREF_TOKEN, null)

    /** Registers the stored token for [user] unless that was done already. */
    @JvmStatic
    fun start(user: AppSettings) {
        if (PreferenceStore.main().getString(PREF_REGISTERED_UID, null) != user.uid) {
            register(user)
        }
    }

    /** Sends the token to the server again; [force] even when it is registered for the current user already. */
    @JvmStatic
    fun reregister(force: Boolean) {
        val user = FlipboardManager.instance.user
        if (force || PreferenceStore.main().getString(PREF_REGISTERED_UID, null) != user.uid) {
            register(user)
        }
    }

    /** [newUser] took over from [oldUser] (null when the same user was set again). */
    @JvmStatic
    fun onUserChanged(newUser: AppSettings, oldUser: AppSettings?) {
        val current = token
        if (oldUser != null && current != null && oldUser.uid != AppSettings.GUEST_UID) {
            FlipboardManager.instance.flapClient.client.unregisterNotificationToken(oldUser.uid, current)
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, { logger.warn("unregister failed: %s", it) })
        }
        register(newUser)
    }

    /** The messaging service got a new token for this device. */
    @JvmStatic
    fun onNewToken(newToken: String) {
        PreferenceStore.main().edit().putString(PREF_TOKEN, newToken).remove(PREF_REGISTERED_UID).apply()
        register(FlipboardManager.instance.user)
    }

    private fun register(user: AppSettings) {
        val current = token ?: return
        if (user.uid == AppSettings.GUEST_UID) return
        FlipboardManager.instance.flapClient.client.registerNotificationToken(current)
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    if (result.success) PreferenceStore.main().edit().putString(PREF_REGISTERED_UID, user.uid).apply()
                }, { logger.warn("register failed: %s", it) })
    }
}
