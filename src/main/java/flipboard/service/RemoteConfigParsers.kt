package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils

/** Reads dynamicStrings.json (an object of string keys) and installs it as the string overrides. */
class DynamicStringsSaver(
        private val manager: FlipboardManager,
        private val name: String,
        private val isUpdate: Boolean,
        private val data: ByteArray,
) : Runnable {

    override fun run() {
        try {
            val map: Map<String, Any>? = JsonUtils.fromJson(String(data, Charsets.UTF_8), object : TypeToken<Map<String, Any>>() {}.type)
            manager.updateDynamicStrings(map)
            manager.logger.debug("%s %s: %d strings", if (isUpdate) "updated" else "loaded", name, map?.size ?: 0)
        } catch (e: RuntimeException) {
            manager.logger.warn("bad %s: %s", name, e)
        }
    }
}

/** The type of trendingSearches.json: a JSON array of search terms. */
class TrendingSearchParser : TypeToken<List<String>>()
