package flipboard.gui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * What the app shows at the moment: the activity in front, if any, and how many of the app's
 * activities are started (the app is in the foreground while that count is above 0).
 */
class ViewState(application: Application) {

    private var startedCount = 0
    private var resumed: WeakReference<Activity>? = null

    /** The activity in front, while one is resumed. */
    val currentActivity: Activity?
        get() = resumed?.get()

    val isInForeground: Boolean
        get() = startedCount > 0

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                startedCount++
            }

            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (resumed?.get() === activity) resumed = null
            }

            override fun onActivityStopped(activity: Activity) {
                startedCount = (startedCount - 1).coerceAtLeast(0)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
