package extensions

import ads.nativead.logNonFatal

/** Reports an unexpected but survivable error to the crash reporter, with optional details. */
object ExceptionReporter {

    @JvmStatic
    fun report(throwable: Throwable, extraInfo: String?) = logNonFatal(throwable, extraInfo)
}
