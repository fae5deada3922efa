/*
 * A replacement for the app's API server, for tests and local runs: the HTTP plumbing. A request
 * read from the JDK's HttpServer exchange (path segments, query and form parameters, a deflated or
 * multipart body) and the answers written back (JSON documents, JSON streams, bytes).
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.zip.InflaterInputStream

/** One HTTP request, with its parameters decoded. [base] is the server's own URL, ending in "/". */
class Request(
    val method: String,
    val segments: List<String>,
    val query: Map<String, List<String>>,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
    val base: String,
) {
    val contentType: String = header("Content-Type") ?: ""

    /** Form fields of a url-encoded body. */
    val form: Map<String, List<String>> by lazy {
        if (contentType.startsWith("application/x-www-form-urlencoded")) parseParams(String(body, Charsets.UTF_8)) else emptyMap()
    }

    /** Parts of a multipart body, by field name. */
    val parts: List<Part> by lazy {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (contentType.startsWith("multipart/") && boundary.isNotEmpty()) parseMultipart(body, boundary) else emptyList()
    }

    val path: String get() = segments.joinToString("/")

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /** The value of [name] in the form body, else in the query. */
    fun param(name: String): String? = form[name]?.firstOrNull() ?: query[name]?.firstOrNull()

    /** Every value of [name], form body first, then query. */
    fun params(name: String): List<String> = (form[name] ?: emptyList()) + (query[name] ?: emptyList())

    fun bool(name: String): Boolean = param(name)?.let { it == "true" || it == "1" } ?: false

    fun int(name: String, default: Int): Int = param(name)?.toIntOrNull() ?: default

    /** The user the app speaks for: the `userid` parameter its interceptor adds ("0" when signed out). */
    val uid: String get() = query["userid"]?.firstOrNull() ?: "0"

    val udid: String get() = query["udid"]?.firstOrNull() ?: ""

    val lang: String get() = query["lang"]?.firstOrNull() ?: "en"

    class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

    companion object {
        fun from(exchange: HttpExchange, base: String): Request {
            val uri = exchange.requestURI
            val segments = (uri.rawPath ?: "").split('/').filter { it.isNotEmpty() }.map { decodePathSegment(it) }
            val raw = exchange.requestBody.use { it.readBytes() }
            val encoding = exchange.requestHeaders.getFirst("Content-Encoding") ?: ""
            return Request(
                exchange.requestMethod.uppercase(),
                segments,
                parseParams(uri.rawQuery ?: ""),
                exchange.requestHeaders.toMap(),
                if (encoding.equals("deflate", ignoreCase = true)) inflateOrKeep(raw) else raw,
                base,
            )
        }

        fun parseParams(text: String): Map<String, List<String>> {
            val result = LinkedHashMap<String, MutableList<String>>()
            for (pair in text.split('&')) {
                if (pair.isEmpty()) continue
                val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                val value = if (pair.contains('=')) URLDecoder.decode(pair.substringAfter('='), "UTF-8") else ""
                result.getOrPut(key) { ArrayList() }.add(value)
            }
            return result
        }

        /** Percent-decoding of a path segment, where "+" stays a plus. */
        private fun decodePathSegment(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8")

        /** The app labels some bodies deflated without compressing them, so a body that does not inflate is kept as sent. */
        private fun inflateOrKeep(raw: ByteArray): ByteArray = try {
            InflaterInputStream(raw.inputStream()).use { it.readBytes() }
        } catch (e: java.util.zip.ZipException) {
            raw
        }

        private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
            val text = String(body, Charsets.ISO_8859_1)
            val delimiter = "--$boundary"
            val parts = ArrayList<Part>()
            for (chunk in text.split(delimiter).drop(1)) {
                if (chunk.startsWith("--")) break
                val headerEnd = chunk.indexOf("\r\n\r\n")
                if (headerEnd < 0) continue
                val headerText = chunk.substring(0, headerEnd)
                var content = chunk.substring(headerEnd + 4)
                if (content.endsWith("\r\n")) content = content.dropLast(2)
                val disposition = headerText.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val type = headerText.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
                parts.add(Part(name, fileName, type, content.toByteArray(Charsets.ISO_8859_1)))
            }
            return parts
        }
    }
}

/** An answer: status, content type, body, extra headers. */
class Response(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        val gson = GsonBuilder().disableHtmlEscaping().create()

        fun json(value: Any?, status: Int = 200): Response =
            Response(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

        /** Several JSON objects one after the other, one per line, as the feed and search streams are sent. */
        fun stream(values: List<Any?>): Response {
            val out = ByteArrayOutputStream()
            values.forEach { out.write(gson.toJson(it).toByteArray(Charsets.UTF_8)); out.write('\n'.code) }
            return Response(200, "application/json; charset=utf-8", out.toByteArray())
        }

        fun bytes(data: ByteArray, contentType: String, headers: Map<String, String> = emptyMap()) = Response(200, contentType, data, headers)

        fun text(text: String, status: Int = 200, contentType: String = "text/plain; charset=utf-8") =
            Response(status, contentType, text.toByteArray(Charsets.UTF_8))

        fun notFound(what: String) = json(mapOf("success" to false, "errormessage" to "not found: $what", "errorcode" to 404), 404)

        fun parse(text: String): JsonElement = com.google.gson.JsonParser.parseString(text)
    }
}

/** A JSON object built from pairs, leaving out null values. */
fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for ((k, v) in pairs) if (v != null) map[k] = v
    return map
}

/** The plain success answer, with [extra] fields. */
fun ok(vararg extra: Pair<String, Any?>): MutableMap<String, Any?> = obj("success" to true, "code" to 200, *extra)

/** A failure answer the app shows: [message] as both error and display message. */
fun fail(message: String, code: Int = 0, vararg extra: Pair<String, Any?>): MutableMap<String, Any?> =
    obj("success" to false, "errormessage" to message, "displaymessage" to message, "errorcode" to code, "code" to if (code > 0) code else 400, *extra)
