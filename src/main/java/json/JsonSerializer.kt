package json

import flipboard.json.JsonUtils
import java.lang.reflect.Type

/**
 * Turns cached values into JSON bytes and back for file-backed caches, using the app's Gson
 * instance. The value's type must be known on reading, so callers pass it.
 */
class JsonSerializer {
    fun serialize(value: Any?): ByteArray = JsonUtils.toJson(value).toByteArray(Charsets.UTF_8)

    fun <T> deserialize(bytes: ByteArray, type: Type): T? =
        JsonUtils.mapper.fromJson(String(bytes, Charsets.UTF_8), type)
}
