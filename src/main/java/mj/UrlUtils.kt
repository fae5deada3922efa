package mj

import java.net.URLEncoder

object UrlUtils {

    /** [text] encoded for use in a URL path or query, as UTF-8. */
    @JvmStatic
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
