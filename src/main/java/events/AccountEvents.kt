package events

import reactive.EventSubject

/** The user signed in, to an account that existed or to a new one. */
sealed class LoginEvent

class ExistingAccountLoginEvent : LoginEvent()

class NewAccountLoginEvent : LoginEvent()

/** The user logged out; [relaunched] when the app was restarted afterwards. */
class LogoutEvent(val relaunched: Boolean)

/** Sign-in events. */
object AccountEventBus {
    private val bus = EventSubject<LoginEvent>()

    @JvmStatic
    fun get(): EventSubject<LoginEvent> = bus
}

/** App-wide events such as logging out. */
object AppEvents {
    private val bus = EventSubject<Any>()

    @JvmStatic
    fun bus(): EventSubject<Any> = bus
}

/** Lifecycle steps of a fragment, published to the work that is tied to it. */
enum class FragmentEvent {
    ATTACH,
    CREATE,
    CREATE_VIEW,
    START,
    STOP,
    DESTROY_VIEW,
    DESTROY,
    DETACH
}
