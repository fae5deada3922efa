package flipboard.run

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import flipboard.test.AppTest
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.FlapServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app from a command line: LaunchActivity under Robolectric, against the server replacement
 * (stubs/server), following each activity that the one before starts. It prints every screen's activity
 * and visible text, and saves a picture of the last screen.
 *
 *     java -cp <test class path> flipboard.run.AppRunner [--returning] [--out FILE] [--seconds N]
 *
 * A first run ends on the first-launch cover; with `--returning` first launch is already done and it ends
 * on the home screen. Robolectric runs only inside a JUnit runner, so main() hands this class to JUnitCore;
 * its name keeps it out of surefire's test set.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRunner {

    @Test
    fun run() {
        val out = System.getProperty(OUT_PROPERTY)
        assumeTrue("started by AppRunner.main", out != null)
        val seconds = System.getProperty(SECONDS_PROPERTY, "5").toLong()
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty(RETURNING_PROPERTY) == "true") FlipboardManager.instance.setFirstLaunchDone()
        AppTest.goOnline(app)

        var intent: Intent? = Intent(app, LaunchActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var current: ActivityController<out Activity>? = null
        var step = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val next = Robolectric.buildActivity(type, intent).create()
            if (!next.get().isFinishing) next.start().postCreate(null).resume().visible()
            current?.let { leave(it) }
            current = next
            intent = settle(seconds)
            val activity = next.get()
            println("== ${++step}. ${type.name}${if (activity.isFinishing) " (finished)" else ""}")
            if (!activity.isFinishing) visibleTexts(activity.window.decorView).forEach { println("   $it") }
        }
        val last = current!!.get()
        val file = File(out!!).absoluteFile
        screenshot(last, file)
        println("AppRunner: last screen ${last.javaClass.name}, picture saved to $file")
    }

    /** Runs the main looper (and lets background work and the server answer) until an activity is started or [seconds] pass. */
    private fun settle(seconds: Long): Intent? {
        val end = System.currentTimeMillis() + seconds * 1000
        val looper = shadowOf(Looper.getMainLooper())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50))
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun leave(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        if (activity.isFinishing) {
            if (!activity.isDestroyed) controller.destroy()
        } else {
            controller.pause().stop()
        }
    }

    /** Texts of the views on screen (shown and inside the window: a pager's other pages are left out). */
    private fun visibleTexts(view: View, into: MutableList<String> = ArrayList()): List<String> {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return into
        if (view is TextView) {
            val text = view.text?.toString()?.trim().orEmpty().ifEmpty { view.hint?.toString()?.trim().orEmpty() }
            if (text.isNotEmpty() && text !in into) into.add(text.replace(Regex("\\s+"), " "))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) visibleTexts(view.getChildAt(i), into)
        return into
    }

    private fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private const val OUT_PROPERTY = "apprunner.out"
        private const val SECONDS_PROPERTY = "apprunner.seconds"
        private const val RETURNING_PROPERTY = "apprunner.returning"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(OUT_PROPERTY, "app-screen.png")
            val rest = args.iterator()
            for (arg in rest) when (arg) {
                "--returning" -> System.setProperty(RETURNING_PROPERTY, "true")
                "--out" -> System.setProperty(OUT_PROPERTY, rest.next())
                "--seconds" -> System.setProperty(SECONDS_PROPERTY, rest.next())
                else -> {
                    System.err.println("usage: AppRunner [--returning] [--out FILE] [--seconds N]")
                    exitProcess(2)
                }
            }
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("UNCAUGHT in " + t.name); e.printStackTrace() }
            val server = FlapServer.start()
            println("AppRunner: server replacement at ${server.baseUrl}")
            val result = JUnitCore.runClasses(AppRunner::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            server.close()
            exitProcess(if (result.wasSuccessful() && result.ignoreCount == 0 && result.assumptionFailureCount == 0) 0 else 1)
        }
    }
}
