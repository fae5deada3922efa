package flipboard.test

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.WindowManagerGlobal
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.AppHooks
import stubs.server.FlapServer
import java.time.Duration

/**
 * Base of the app's Robolectric tests: one server replacement (stubs/server) for the whole run, reset before
 * each test, with the app's base URL pointed at it before the Application starts.
 */
abstract class AppTest {

    protected val server: FlapServer get() = shared

    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAppAtServer() {
        shared.reset()
        AppHooks.pointApp(app, shared)
        goOnline(app)
    }

    /**
     * Takes the test's windows away: what its screens still have in flight (image loads, refreshes) then lands on
     * detached views, and lays nothing out while the next test sets up.
     */
    @After
    fun closeWindows() {
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.mapNotNull { windows.getRootView(it) }.forEach { windows.removeView(it, true) }
    }

    /**
     * Runs the main looper, letting the app's background threads and the server work, until [condition]
     * holds; fails after [seconds].
     */
    protected fun waitFor(seconds: Long = 30, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    companion object {
        /**
         * Robolectric's default network has no internet capability, so the app would think it is offline: the
         * device is put on a wifi network with internet, and the app's network callbacks are told.
         */
        @JvmStatic
        fun goOnline(app: Application) {
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val network = connectivity.activeNetwork ?: return
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        }

        private val shared: FlapServer by lazy { FlapServer.start() }

        @JvmStatic
        @BeforeClass
        fun startServer() {
            shared.baseUrl
            // Crashlytics (set up by each test's Application) ends the JVM on an uncaught exception when
            // it finds no handler to pass it on to, as a device always has; background failures are logged.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("uncaught in $thread: $e") }
            }
        }
    }
}
