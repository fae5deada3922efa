package util

import java.util.TimeZone

object DateUtils {

    /** The current wall-clock time in the device's time zone, as seconds since the epoch. */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        return (now + TimeZone.getDefault().getOffset(now)) / 1000
    }
}
