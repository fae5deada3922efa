package extensions

import android.graphics.Color

object ColorUtils {

    /**
     * The color written as "#RRGGBB" or "#AARRGGBB", the "#" being optional; null when the text
     * is not such a color.
     */
    @JvmStatic
    fun parseColor(text: String): Int? {
        val value = text.trim()
        if (value.isEmpty()) {
            return null
        }
        return try {
            Color.parseColor(if (value.startsWith("#")) value else "#$value")
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
