package flipboard.util

import android.content.pm.ApplicationInfo
import android.util.Log
import flipboard.service.FlipboardManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * A named debug logger. Every logger writes under the app tag; loggers other than [main] add their
 * name after it. Only enabled loggers write; which ones are enabled is kept in the app's
 * preferences (see [setEnabled]), and [main] is on by default in debuggable builds.
 */
class Logger private constructor(@JvmField val name: String) {

    @JvmField
    @Volatile
    var isEnabled: Boolean = false

    fun name(): String = name

    fun isEnabled(): Boolean = isEnabled

    private val logTag: String
        get() = if (this === main) tag else "$tag: $name"

    fun log(format: String, vararg args: Any?) = debug(format, *args)

    fun debug(format: String, vararg args: Any?) {
        if (isEnabled) Log.d(logTag, format(format, args))
    }

    /** Writes [message] as it is (no format arguments). */
    fun d(message: String) {
        if (isEnabled) Log.d(logTag, message)
    }

    fun info(format: String, vararg args: Any?) {
        if (isEnabled) Log.i(logTag, format(format, args))
    }

    fun warn(format: String, vararg args: Any?) {
        if (isEnabled) Log.w(logTag, format(format, args))
    }

    /** Writes the exception with its stack trace, whether or not this logger is enabled. */
    fun logException(throwable: Throwable) {
        Log.e(logTag, throwable.toString(), throwable)
    }

    private fun println(level: Level, format: String, args: Array<out Any?>) {
        if (isEnabled) Log.println(level.priority, logTag, format(format, args))
    }

    override fun toString(): String = "Logger($name, enabled=$isEnabled)"

    enum class Level(val priority: Int) {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR)
    }

    object LoggerHolder {
        @JvmStatic
        fun instance(): Logger = main
    }

    companion object {
        private const val PREF_ENABLED_LOGGERS = "enabled_debug_loggers"

        private val loggers = ConcurrentHashMap<String, Logger>()

        @Volatile
        private var savedEnabled: Set<String>? = null

        @JvmField
        val tag = "flipboard"

        @JvmField
        val appTag = tag

        @JvmField
        val main: Logger = create("main")

        @JvmField
        val MAIN: Logger = main

        @JvmField
        val shared: Logger = main

        @JvmField
        val current: Logger = main

        @JvmField
        val defaultLogger: Logger = main

        @JvmField
        val common: Logger = create("common")

        private val debug: Logger = create("debug")

        @JvmStatic
        fun tag(): String = tag

        @JvmStatic
        fun defaultTag(): String = tag

        @JvmStatic
        fun debugLogger(): Logger = debug

        /** Returns the logger with this name, creating it on first use. */
        @JvmStatic
        fun create(name: String): Logger =
            loggers.getOrPut(name) { Logger(name).apply { isEnabled = savedEnabled?.contains(name) == true } }

        @JvmStatic
        fun getLogger(name: String): Logger = create(name)

        /** All loggers created so far, sorted by name. */
        @JvmStatic
        fun all(): List<Logger> = loggers.values.sortedBy { it.name }

        @JvmStatic
        fun log(level: Level, format: String, vararg args: Any?) = main.println(level, format, args)

        /**
         * Keeps the first [visible] characters of [value] and masks the rest with '*', so ids can be
         * logged without being exposed.
         */
        @JvmStatic
        fun mask(visible: Int, value: String?): String {
            if (value == null) return "null"
            if (value.length <= visible) return value
            return value.substring(0, visible) + "*".repeat(value.length - visible)
        }

        /** Applies the saved choice of enabled loggers; [main] is on in debuggable builds. */
        @JvmStatic
        fun initialize() {
            val manager = FlipboardManager.instance
            val debuggable = manager.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            val saved = manager.prefs.getStringSet(PREF_ENABLED_LOGGERS, null)?.toSet()
            savedEnabled = saved
            main.isEnabled = saved?.contains(main.name) ?: debuggable
            loggers.values.filter { it !== main }.forEach { it.isEnabled = saved?.contains(it.name) == true }
        }

        /** Turns the named logger on or off and saves the choice. */
        @JvmStatic
        fun setEnabled(name: String, enabled: Boolean) {
            create(name).isEnabled = enabled
            val names = loggers.values.filter { it.isEnabled }.map { it.name }.toSet() +
                savedEnabled.orEmpty().filter { !loggers.containsKey(it) }
            savedEnabled = names
            FlipboardManager.instance.prefs.edit().putStringSet(PREF_ENABLED_LOGGERS, names).apply()
        }

        private fun format(format: String, args: Array<out Any?>): String =
            if (args.isEmpty()) format else String.format(Locale.US, format, *args)
    }
}

/** The older name of [Logger]. */
typealias DebugLog = Logger
