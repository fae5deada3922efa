package perf

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

object TraceFactory {

    /** Starts a Firebase Performance trace with this name; the caller stops it. */
    @JvmStatic
    fun start(name: String): Trace {
        val trace = FirebasePerformance.getInstance().newTrace(name)
        trace.start()
        return trace
    }
}
