package toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Counts the started activities to tell whether the app is in the foreground. The app goes to
 * the foreground when the first activity starts and to the background when the last one stops.
 *
 * Once the first activity has started, activity resumes are followed as well; [resumes] emits
 * each resumed activity.
 */
object ActivityTracker {

    sealed class Event(private val activity: Activity?) {
        /** The activity whose start or stop caused the change. */
        fun activity(): Activity? = activity

        class Foreground(activity: Activity) : Event(activity)

        class Background(activity: Activity) : Event(activity)
    }

    private val eventSubject = PublishSubject.create<Event>().toSerialized()
    private val resumeSubject = PublishSubject.create<Activity>().toSerialized()
    private val started = mutableSetOf<Activity>()
    private var registeredApplication: Application? = null

    @JvmStatic
    fun events(): Observable<Event> = eventSubject.hide()

    @JvmStatic
    fun resumes(): Observable<Activity> = resumeSubject.hide()

    @JvmStatic
    @Synchronized
    fun isAppInForeground(): Boolean = started.isNotEmpty()

    @JvmStatic
    fun activityStarted(activity: Activity) {
        val becameForeground = synchronized(this) {
            followResumes(activity.application)
            // Activities of an earlier Application instance (a test host starts one per test) are gone.
            started.removeAll { it.application !== activity.application }
            started.add(activity) && started.size == 1
        }
        if (becameForeground) {
            eventSubject.onNext(Event.Foreground(activity))
        }
    }

    @JvmStatic
    fun activityStopped(activity: Activity) {
        val becameBackground = synchronized(this) {
            started.remove(activity) && started.isEmpty()
        }
        if (becameBackground) {
            eventSubject.onNext(Event.Background(activity))
        }
    }

    private fun followResumes(application: Application?) {
        if (application == null || registeredApplication === application) {
            return
        }
        registeredApplication = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumeSubject.onNext(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                synchronized(this@ActivityTracker) { started.remove(activity) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
