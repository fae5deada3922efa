package ads.nativead

import flipboard.model.FeedItem
import flipboard.service.AppConfig

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.canSaveFeedItemImage(): Boolean {
    val availableImage = this.availableImage
    val canSaveImage = this.canSaveImage && availableImage != null && availableImage.canSaveImage
    // A null sourceURL returns false at once, while an unparseable URL skips the domain check.
    val sourceDomain = (sourceURL ?: return false).toHttpUrlOrNull()?.host

    return sourceDomain?.let {
        val domain = it.toLowerCase().removePrefix("www.")
        val blacklist = AppConfig.current().photoSaveDomainBlacklist
        blacklist.none { domain == Regex("www.").replace(it, "") } && canSaveImage
    } ?: canSaveImage
}
