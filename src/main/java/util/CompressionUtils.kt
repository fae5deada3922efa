package util

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

object CompressionUtils {

    /** URL-encodes [text] as UTF-8 form data. */
    @JvmStatic
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

    /** [data] compressed with zlib deflate, as sent with "Content-Encoding: deflate". */
    @JvmStatic
    fun deflate(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(data.size / 2 + 16)
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        try {
            DeflaterOutputStream(out, deflater).use { it.write(data) }
        } finally {
            deflater.end()
        }
        return out.toByteArray()
    }
}
