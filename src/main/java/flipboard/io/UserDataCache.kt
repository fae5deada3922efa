package flipboard.io

import cache.DataCache
import cache.FileCache
import flipboard.service.FlipboardManager
import json.JsonSerializer
import java.io.File

/**
 * Cache store for user related data such as favorites.
 */
object UserDataCache {

    /**
     * Built on first get(), which needs the FlipboardManager context to be available.
     */
    private val cacheHolder = lazy {
        // File cache is just a folder on disk
        val cacheFile = File(FlipboardManager.instance.appContext.filesDir, "user-data-cache")

        // Make sure folder exists!
        cacheFile.mkdir()

        // Any result of mkdir is ignored, so an existing folder is fine.
        DataCache(FileCache(cacheFile, JsonSerializer()))
    }

    fun get(): DataCache = cacheHolder.value

}
