package flipboard.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import flipboard.service.MagazineVisibility
import typing.TypeDescriptor
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.lang.reflect.Type

/**
 * The app's JSON facade over one shared Gson instance. Parsing failures surface as Gson's
 * [JsonParseException]; a JSON `null` document parses to null.
 */
object JsonUtils {
    @JvmField
    val mapper: Gson = GsonBuilder()
        .serializeSpecialFloatingPointValues()
        .registerTypeAdapter(MagazineVisibility::class.java, MagazineVisibilityAdapter.nullSafe())
        .create()

    /** Magazine visibility travels as its server key ("public", "private"); unknown keys read as public. */
    private object MagazineVisibilityAdapter : TypeAdapter<MagazineVisibility>() {
        override fun write(out: JsonWriter, value: MagazineVisibility) {
            out.value(value.key)
        }

        override fun read(reader: JsonReader): MagazineVisibility = MagazineVisibility.fromKey(reader.nextString())
    }

    @JvmStatic
    fun toJson(value: Any?): String = mapper.toJson(value)

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = mapper.fromJson(json, type)

    @JvmStatic
    fun <T> fromJson(json: String, type: Type): T? = mapper.fromJson(json, type)

    @JvmStatic
    fun <T> fromJson(json: String, type: TypeToken<T>): T? = mapper.fromJson(json, type.type)

    @JvmStatic
    fun <T> fromJson(json: String, type: TypeDescriptor<T>): T? = mapper.fromJson(json, type.type)

    @JvmStatic
    fun <T> fromJson(json: ByteArray, type: Class<T>): T? = parse(ByteArrayInputStream(json), type)

    /** Reads one JSON document from [stream] and closes it. */
    @JvmStatic
    fun <T> parse(stream: InputStream, type: Class<T>): T? =
        InputStreamReader(stream, Charsets.UTF_8).use { mapper.fromJson(it, type) }

    /** Reads a JSON array (for example `["a","b"]`) into a list typed by [type]. */
    @JvmStatic
    fun <T> parseList(data: ByteArray, type: TypeToken<out List<T>>): List<T>? =
        InputStreamReader(ByteArrayInputStream(data), Charsets.UTF_8).use { mapper.fromJson<List<T>>(it, type.type) }

    /**
     * Reads a stream of concatenated top-level JSON values, as the feed and search endpoints send
     * them (`{...}{...}` or one value per line). Values that are not objects are skipped.
     */
    @JvmStatic
    fun <T> fromJsonStreaming(data: ByteArray, type: Class<T>): Sequence<T> =
        fromJsonStreaming(InputStreamReader(ByteArrayInputStream(data), Charsets.UTF_8), type).toList().asSequence()

    private fun <T> fromJsonStreaming(reader: Reader, type: Class<T>): Sequence<T> = sequence {
        JsonReader(reader).use { jsonReader ->
            jsonReader.isLenient = true
            while (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                    val value: T? = mapper.fromJson(jsonReader, type)
                    if (value != null) yield(value)
                } else {
                    jsonReader.skipValue()
                }
            }
        }
    }
}

/** Top-level form of [JsonUtils.fromJson] for Kotlin callers. */
fun <T> fromJson(json: String, type: Class<T>): T? = JsonUtils.fromJson(json, type)
