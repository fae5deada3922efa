package flipboard.io

import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.Observable

/**
 * The current user's data held by the server: [sync] fetches it into the user, [clear] drops what
 * this device cached for a user that is going away.
 */
object UserDataStore {

    /** Fetches the user info and state of the current user; the user's observers hear the outcome. */
    @JvmStatic
    fun sync(): Observable<UserInfo> = FlipboardManager.instance.user.sync()

    @JvmStatic
    fun clear() {
        UserDataCache.get().clear()
    }

    /** The sections of the current user that come from [service], followed or not. */
    @JvmStatic
    fun sectionsForService(service: String): List<Section> =
            FlipboardManager.instance.user.knownSections().filter { it.service == service }
}
