/*
 * Saves an item's largest image: checks for a usable URL, gets write access, downloads the bytes
 * through HttpCache, then writes them into MediaStore. Results are reported on the main thread in
 * a chain bound to the activity. Denied access, a failed download and a rejected insert or write
 * all throw, and each ends in the error toast. A successful save also submits a usage event.
 * insert branches on API level: from 29 it uses a relative path and a pending flag, and below that
 * an explicit file path in the public Pictures folder.
 */
package helpers

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import ads.nativead.HttpCache
import extensions.bindTo
import extensions.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import java.io.File
import java.io.IOException

/** Saves the image of an item to the device's photos. */
object ImageSaver {

    /**
     * Used as the Pictures subfolder name and as the file name prefix, as in "Flipboard_" followed
     * by the current milliseconds.
     */
    private const val ALBUM = "Flipboard"

    /**
     * Downloads the largest version of the item's image and adds it to the photos, asking for
     * storage access first where the platform needs it. The user is told how it went.
     */
    @JvmStatic
    fun save(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        // A blank URL counts as no image.
        val url = item.availableImage?.getLargestAvailableUrl()?.takeIf { it.isNotBlank() }
        if (url == null) {
            activity.toaster.showError(activity.getString(R.string.helpers_no_image))
            return
        }
        // From API 29 an app can add to its own MediaStore images without a storage permission, so
        // access is granted at once.
        val access = if (Build.VERSION.SDK_INT >= 29) {
            Observable.just(true)
        } else {
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // A denial or a missing download throws inside the chain, which routes it to the error
        // callback.
        access
            .flatMap { granted ->
                if (!granted) throw SecurityException("storage access denied")
                HttpCache.fetchBytes(url)
            }
            .map { result ->
                val download = result.value ?: throw IOException("could not download $url")
                // download.first holds the bytes and download.second the content type that insert
                // turns into a MIME type.
                insert(activity.applicationContext, download.first, download.second, "${ALBUM}_${System.currentTimeMillis()}")
            }
            .observeOnMain()
            .bindTo(activity)
            .subscribe({
                activity.toaster.show(activity.getString(R.string.helpers_image_saved))
                UsageEvent.create("save_image", UsageEvent.EventCategory.item.name, null)
                    .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
                    .set(UsageEvent.CommonEventData.url, url)
                    .submit()
            }, {
                activity.toaster.showError(activity.getString(R.string.helpers_image_save_failed))
            })
    }

    private fun insert(context: Context, bytes: ByteArray, contentType: String?, name: String): Boolean {
        // "image/png; charset=x" becomes "image/png"; a null or non-image type such as "text/html"
        // falls back to "image/jpeg".
        val mimeType = contentType?.substringBefore(';')?.trim()?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        }
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$ALBUM")
            // A pending entry stays hidden from other apps until it is cleared after the write.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
        } else {
            @Suppress("DEPRECATION")
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM)
            directory.mkdirs()
            // The MIME subtype gives the extension: image/jpeg becomes jpg and image/png stays
            // png.
            val extension = mimeType.substringAfter('/').replace("jpeg", "jpg")
            @Suppress("DEPRECATION")
            values.put(MediaStore.Images.Media.DATA, File(directory, "$name.$extension").absolutePath)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("the photo library refused the image")
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("cannot write $uri")
        } catch (e: IOException) {
            // Removes the row just inserted, so a failed write leaves no empty entry, then
            // rethrows to reach the error toast.
            resolver.delete(uri, null, null)
            throw e
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // Clearing the pending flag publishes the finished image.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        // Always true; failures surface only as exceptions.
        return true
    }
}
