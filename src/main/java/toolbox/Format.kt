package toolbox

import java.util.Locale

/** Formatting for machine-read strings: always in the US locale, whatever the device's. */
object Format {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
