package onboarding

import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import reactive.EventSubject

/** Tells views that show the signed-in user when that user changes (after a sign-in). */
object OnboardingUtil {

    /** Posts the new current user. */
    @JvmField
    val userChangedBus = EventSubject<AppSettings>()

    @JvmStatic
    fun notifyUserChanged() {
        userChangedBus.post(FlipboardManager.instance.user)
    }
}

/** The user-change stream of [OnboardingUtil], for views that hold on to a tracker. */
object UserChangeTracker {

    @JvmStatic
    fun getInstance(): UserChangeTracker = this

    fun userChanges(): Observable<AppSettings> = OnboardingUtil.userChangedBus.events()
}
