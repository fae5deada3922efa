package ads.nativead

/** Object form of the crash-reporting functions, for callers that name the logger. */
object CrashLogger {
    @JvmStatic
    @JvmOverloads
    fun logNonFatal(throwable: Throwable, extraInfo: String? = null) = ads.nativead.logNonFatal(throwable, extraInfo)

    @JvmStatic
    fun report(throwable: Throwable) = ads.nativead.logNonFatal(throwable)

    @JvmStatic
    fun report(throwable: Throwable, message: String) = ads.nativead.logNonFatal(throwable, message)

    @JvmStatic
    fun reportWithMessage(throwable: Throwable, message: String) = ads.nativead.logNonFatal(throwable, message)
}
