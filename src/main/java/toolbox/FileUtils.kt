package toolbox

import android.webkit.MimeTypeMap
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.net.URLEncoder

object FileUtils {

    /** Deletes [file], and everything under it when it is a directory. Returns false if any of it remains. */
    @JvmStatic
    fun delete(file: File?): Boolean = file == null || !file.exists() || file.deleteRecursively()

    @JvmStatic
    fun deleteDirectory(directory: File?): Boolean = delete(directory)

    /** The MIME type from the file name's extension, else guessed from its first bytes; null if unknown. */
    @JvmStatic
    fun getMimeType(file: File): String? {
        val extension = file.extension.lowercase()
        if (extension.isNotEmpty()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { return it }
        }
        return try {
            file.inputStream().buffered().use { URLConnection.guessContentTypeFromStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    /** URL-encodes [text] as UTF-8 form data. */
    @JvmStatic
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing left to do with a stream that fails to close
        } catch (e: RuntimeException) {
            // some bodies throw unchecked exceptions when closed twice
        }
    }
}
