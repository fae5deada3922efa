package flipboard.remoteservice

import android.content.Context
import android.net.Uri
import flipboard.gui.section.SectionLauncher
import flipboard.util.Logger

/**
 * Opens an entry of the content library that partner apps link to
 * (`flipboard://showlibraryitem?category=&locale=&contentType=&itemId=`). Sections, topics and
 * magazines open as sections; anything else (an article or video URL) opens as a single-item
 * section resolved from its URL.
 */
object LibraryItemLauncher {

    private val log = Logger.create("library")

    /** Returns false when the link names no item. */
    @JvmStatic
    fun openLibraryItem(context: Context, category: String?, locale: String?, contentType: String?, itemId: String?): Boolean {
        if (itemId.isNullOrBlank()) return false
        log.info("open library item %s (%s) from %s/%s", itemId, contentType, category, locale)
        val sectionId = when (contentType?.lowercase()) {
            null, "section", "topic", "magazine", "feed" -> itemId
            else -> "resolve/flipboard/url/" + Uri.encode(itemId)
        }
        SectionLauncher.fromSectionIdOnly(sectionId).openSection(context, "library")
        return true
    }
}
