package hh

/** The lifecycle steps a [flipboard.activities.FlipboardActivity] publishes through `lifecycle()`. */
enum class ActivityLifecycleEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY,
}
