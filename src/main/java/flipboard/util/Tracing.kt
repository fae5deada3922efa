package flipboard.util

import android.os.Trace

/** Marks points of interest in system traces, and logs them when the "trace" logger is on. */
object Tracing {

    private val log = Logger.create("trace")

    @JvmStatic
    fun trace(label: String) {
        // An empty section is a marker in systrace/Perfetto; names are limited to 127 characters.
        Trace.beginSection(label.take(127))
        Trace.endSection()
        log.debug("%s", label)
    }
}
