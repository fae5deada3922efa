package toolbox

import ads.nativead.sha1
import java.util.Locale

object Utils {

    /** The SHA-1 digest of the UTF-8 bytes of [text], as 40 lower-case hex digits. */
    @JvmStatic
    fun hash(text: String): String = text.sha1()

    /** The value under [key] as a string, or [defaultValue] when it is missing or null. */
    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? =
        map?.get(key)?.toString() ?: defaultValue

    /**
     * The value under [key] as a boolean: a Boolean as is, a string "true"/"false", a number as
     * non-zero. Anything else, or a missing key, gives [defaultValue].
     */
    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean =
        when (val value = map?.get(key)) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: defaultValue
            is Number -> value.toInt() != 0
            else -> defaultValue
        }

    /** A byte count in binary units, e.g. 1536 -> "1.5KB", 5242880 -> "5.0MB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) {
            return "${bytes}B"
        }
        val units = arrayOf("KB", "MB", "GB", "TB", "PB", "EB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit])
    }
}
