package upload

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

object UrlBuilder {

    /**
     * Turns a local source (a content:// or file:// URI, or a file path) into a file:// URL the
     * upload can read. Content URIs are copied into the app's cache first. Throws IOException when
     * the content cannot be read.
     */
    @JvmStatic
    fun build(context: Context, url: String): String {
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> Uri.fromFile(copyToCache(context, uri)).toString()
            ContentResolver.SCHEME_FILE -> uri.toString()
            null -> Uri.fromFile(File(url)).toString()
            else -> url
        }
    }

    private fun copyToCache(context: Context, uri: Uri): File {
        val resolver = context.contentResolver
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri)) ?: "bin"
        val dir = File(context.cacheDir, "uploads").apply { mkdirs() }
        val file = File.createTempFile("upload", ".$extension", dir)
        val input = resolver.openInputStream(uri) ?: throw IOException("cannot read $uri")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
