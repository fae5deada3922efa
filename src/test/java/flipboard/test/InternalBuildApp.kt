package flipboard.test

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import flipboard.app.CoreInitializer
import org.robolectric.Shadows.shadowOf

/**
 * The app on a device with the internal build installed (`@Config(application = InternalBuildApp::class)`): the
 * internal launcher package, the one thing the app's internal-build check looks for, is in the package manager
 * before the app starts; then the app starts as FlipboardApplication does.
 */
class InternalBuildApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val component = ComponentName("flipboard.internal", "flipboard.internal.Launcher")
        val pm = shadowOf(packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        CoreInitializer.initialize(this)
    }
}
