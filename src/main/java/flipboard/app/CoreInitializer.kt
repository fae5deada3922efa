package flipboard.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.experiments.RemoteConfigFlags
import ads.nativead.AdditionalInfoProvider
import com.google.firebase.FirebaseApp
import com.microsoft.appcenter.crashes.Crashes
import com.usebutton.sdk.Button
import com.twitter.sdk.android.core.Twitter
import firstlaunch.FirstLaunchState
import flipboard.io.HostRestrictedCookieJar
import flipboard.util.DarkModeManager
import flipboard.service.FlipboardManager
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Builds the core singleton [FlipboardManager] on first use. The Application calls it, and so does
 * every entry point that may run before the Application has (LaunchActivity, the URL handler, the
 * media service); later calls return at once.
 */
object CoreInitializer {

    /** The application the core was built for: one per process, but a test host starts a new one per test. */
    @Volatile
    private var initializedFor: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        val appContext = context.applicationContext ?: context
        if (initializedFor === appContext) return
        synchronized(this) {
            if (initializedFor === appContext) return
            // Crashlytics and Analytics, which the core uses from the start, need the default app; one
            // made for an earlier Application instance would keep writing into that one's files.
            FirebaseApp.getApps(appContext).filter { it.applicationContext !== appContext }.forEach { it.delete() }
            if (FirebaseApp.getApps(appContext).isEmpty()) {
                FirebaseApp.initializeApp(appContext)
            }
            // Crash reports sent through App Center carry the app, device and user details.
            Crashes.setListener(AdditionalInfoProvider())
            // Twitter sign-in is offered only once Twitter Kit is set up.
            Twitter.initialize(appContext)
            val mainLooper = Looper.getMainLooper()
            val manager = FlipboardManager(appContext, Handler(mainLooper), mainLooper.thread, createHttpClient())
            // Marked at once, so that nothing below can construct a second manager.
            initializedFor = appContext
            // Shopping links open through Button, and the core names the user to it.
            Button.configure(appContext, if (manager.isBoxer) RemoteConfigFlags.getButtonSdkBriefingAppId() else RemoteConfigFlags.getButtonSdkFlipboardAppId())
            manager.initialize()
            // Remote flags change once the fetched values are activated.
            RemoteConfigFlags.fetchRemoteConfig()
            DarkModeManager.applySavedMode()
            // Onboarding reads the first-launch config at its end; it is fetched while the user
            // goes through the earlier steps.
            if (manager.isFirstLaunch()) {
                FirstLaunchState.load()
            }
        }
    }

    private fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .cookieJar(HostRestrictedCookieJar())
            .build()
}
