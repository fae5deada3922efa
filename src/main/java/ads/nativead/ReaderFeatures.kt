/*
 * Answers two reader feature checks from app config, the main preference store and the device's
 * default locale.
 */
package ads.nativead

import flipboard.service.AppConfig
import flipboard.service.ConfigProvider
import flipboard.service.PreferenceStore

import java.util.Locale

object ReaderFeatures {
    @JvmStatic
    fun shouldShowReaderEdu(): Boolean {
        return AppConfig.get().readerEduEnabled &&
                !PreferenceStore.main().getBoolean("reader_view_visited", false)
    }

    /**
     * Locale.toString gives forms such as en_US, so a blacklist entry must match that exact form
     * to block the reader.
     */
    @JvmStatic
    fun isReaderAvailableForLocale(): Boolean =
        ConfigProvider.get().readerEnabled && !ConfigProvider.get().readerLocaleBlacklist.contains(Locale.getDefault().toString())
}
