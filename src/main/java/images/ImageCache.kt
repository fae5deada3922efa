package images

import android.graphics.Bitmap
import android.util.LruCache

/** Decoded bitmaps kept in memory by URL, up to an eighth of the heap. */
class ImageCache {

    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun get(url: String): Bitmap? = cache.get(url)

    fun put(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }

    fun clear() = cache.evictAll()
}
