/*
 * Logs a non-fatal error with an extra note, then polls the Crashlytics files in the app's files
 * directory until one event file holds the error message and one keys file holds the note.
 */
package ads.nativead

import com.google.firebase.FirebaseApp
import flipboard.test.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLoggerTest : AppTest() {

    @Test
    fun nonFatalsAreRecordedWithTheirExtraInfo() {
        // The nanosecond suffix makes the message unique, so files left by earlier runs cannot
        // satisfy the check.
        val message = "probe-" + System.nanoTime()
        logNonFatal(IllegalStateException(message), "while testing")
        val sessions = FirebaseApp.getInstance().applicationContext.filesDir.resolve(".crashlytics.v3")
        waitFor(what = "recorded non-fatal") {
            sessions.walkTopDown().filter { it.name.startsWith("event") }.any { it.readText().contains(message) }
        }
        waitFor(what = "extra info key") {
            sessions.walkTopDown().filter { it.name == "keys" }.any { it.readText().contains("while testing") }
        }
    }
}
