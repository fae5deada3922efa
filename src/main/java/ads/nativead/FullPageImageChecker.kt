package ads.nativead

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.AppConfig

object FullPageImageChecker {

    /**
     * Checks characteristics of the given image, its dimensions and ratio
     * compared to the rendered area, to determine if the image should
     * be rendered in full page mode (ie full bleed).
     */
    fun isFullPageImageSuitable(item: ValidItem<FeedItem>, image: ValidImage?, viewWidth: Int,
                                viewHeight: Int): Boolean {
        return when {
            // Any positive nsfw value rules out full page.
            item.legacyItem.nsfw > 0 -> false
            image == null -> false
            !image.isSuitableForFullPage -> false
            // The image may be scaled up at most 2.5x per side. A 400px-wide image fails a 1080px
            // view, since 1000 < 1080.
            image.originalWidth * 2.5f < viewWidth -> false
            image.originalHeight * 2.5f < viewHeight -> false
            // A NaN difference, as from a 0x0 view, fails the < test and so rejects.
            !(Math.abs(image.aspectRatio() - viewWidth.toFloat() / viewHeight.toFloat()) < AppConfig.current().imageMaxFullBleedRatioDifference) -> false
            else -> true
        }
    }
}
