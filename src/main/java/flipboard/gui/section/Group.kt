package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdTracker
import flipboard.service.Section

/**
 * The header a franchise (a sponsored or curated run of pages) puts on its pages: its masthead
 * text and the ad that pays for it, if any.
 */
class FranchiseMeta(
    val title: String?,
    val masthead: String?,
    val flintAdHolder: AdTracker.AdHolder? = null
)

/**
 * One page of a flip section: the items laid out by [template], one per area in order. Pages of
 * ads, pageboxes (boxes of recommended sections or magazines) and franchises carry what their
 * header and usage need.
 */
class Group @JvmOverloads constructor(
    val template: SectionPageTemplate,
    val items: List<FeedItem>,
    val pageType: PageType = PageType.REGULAR,
    val hideHeader: Boolean = false,
    val pagebox: SidebarGroup? = null,
    val franchiseMeta: FranchiseMeta? = null
) {
    enum class PageType { REGULAR, COVER, AD, PAGEBOX, FRANCHISE }

    /** The id of the group item the page came from, when the page shows one. */
    val id: String?
        get() = items.firstOrNull()?.parentGroup?.id

    val isPageboxUsed: Boolean
        get() = pagebox != null

    /** Open Measurement scripts of the page's ad, so its viewability can be measured. */
    val openMeasurementVerification: List<VendorVerification>?
        get() = items.firstNotNullOfOrNull { it.flintAd?.vendor_verification_scripts }
            ?: franchiseMeta?.flintAdHolder?.flintAd?.vendor_verification_scripts

    companion object {
        /**
         * How well [item] suits [area] of a [maxWidth] x [maxHeight] page; higher is better. Items
         * with images want room, and more when the area's shape matches the image's; text-only
         * items want small areas. The reasons are added to [why] when given.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun scoreArea(
            maxWidth: Int,
            maxHeight: Int,
            area: SectionPageTemplate.Area,
            section: Section,
            item: FeedItem,
            portrait: Boolean,
            why: StringBuilder?
        ): Int {
            val areaWidth = maxWidth * area.getWidth(portrait)
            val areaHeight = maxHeight * area.getHeight(portrait)
            val share = area.getWidth(portrait) * area.getHeight(portrait)
            var score = 0
            val image = item.availableImage
            if (image != null && image.original_width > 0 && image.original_height > 0 && areaHeight > 0) {
                score += (share * 100).toInt()
                why?.append("image+")?.append((share * 100).toInt())?.append(' ')
                val imageRatio = image.original_width.toFloat() / image.original_height
                val areaRatio = areaWidth / areaHeight
                val mismatch = kotlin.math.abs(imageRatio - areaRatio) / maxOf(imageRatio, areaRatio)
                val fit = ((1f - mismatch) * 50).toInt()
                score += fit
                why?.append("fit+")?.append(fit)?.append(' ')
                if (image.original_width < areaWidth / 2) {
                    score -= 40
                    why?.append("small-image-40 ")
                }
            } else {
                val penalty = (share * 80).toInt()
                score += 40 - penalty
                why?.append("text")?.append(40 - penalty)?.append(' ')
            }
            if (item.isVideo) {
                score += 10
                why?.append("video+10 ")
            }
            return score
        }
    }
}

/** The render hints of a pagebox: how it is drawn and on which page it goes. */
val SidebarGroup.pageboxHints: SidebarGroup.RenderHints?
    get() = renderHints.firstOrNull { it.type == null || it.type == "pagebox" } ?: renderHints.firstOrNull()
