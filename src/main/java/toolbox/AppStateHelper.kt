package toolbox

import android.app.Activity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference

/**
 * The app's state changes as one stream: going to the foreground or background, and activities
 * resuming. [Event.ActivityChanged] is sent before [Event.Resumed] when the resumed activity is
 * not the current one; the current activity is forgotten when the app goes to the background, so
 * coming back counts as a change.
 */
object AppStateHelper {

    sealed class Event {
        object Foreground : Event()

        object Background : Event()

        class Resumed(val activity: Activity) : Event()

        class ActivityChanged(val activity: Activity) : Event()
    }

    private val subject = PublishSubject.create<Event>().toSerialized()
    private var currentActivity = WeakReference<Activity>(null)

    @JvmStatic
    val events: Observable<Event> = subject.hide()

    init {
        ActivityTracker.events().subscribe { event ->
            if (event is ActivityTracker.Event.Background) {
                synchronized(this) { currentActivity = WeakReference<Activity>(null) }
                subject.onNext(Event.Background)
            } else {
                subject.onNext(Event.Foreground)
            }
        }
        ActivityTracker.resumes().subscribe { activity ->
            val changed = synchronized(this) {
                (currentActivity.get() !== activity).also { currentActivity = WeakReference(activity) }
            }
            if (changed) {
                subject.onNext(Event.ActivityChanged(activity))
            }
            subject.onNext(Event.Resumed(activity))
        }
    }
}
