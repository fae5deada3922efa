package time

import ads.nativead.formatTimestamp
import android.content.Context

object TimeFormat {

    /**
     * Formats a time given in milliseconds: relative ("3h", "yesterday") within a week, else as a
     * date. [shortFormat] picks the abbreviated relative form.
     */
    @JvmStatic
    fun formatTime(context: Context, timeMillis: Long, shortFormat: Boolean): CharSequence =
        formatTimestamp(timeMillis / 1000, context, shortFormat)
}
