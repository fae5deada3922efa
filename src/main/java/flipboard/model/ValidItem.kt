package flipboard.model

import ads.nativead.FullPageImageChecker
import app.cards.SectionFeedAdapter

/**
 * A feed item checked and typed for display. Every subtype is built by [toValidItem] from the
 * server's [FeedItem], which stays reachable as [legacyItem]; the fields common to all types live
 * in [core].
 */
sealed class ValidItem<out T : FeedItem>(val core: ItemCore<T>) {
    val id: String get() = core.id
    val legacyItem: T get() = core.legacyItem

    /** Never null: items without a source use an empty domain. */
    val sourceDomain: String get() = core.sourceDomain.orEmpty()
    val sourceUrl: String? get() = core.sourceUrl
    val hasPaywall: Boolean get() = core.hasPaywall

    /** Seconds since the epoch. */
    val dateCreated: Long? get() = core.dateCreated
    val displaySize: Size? get() = core.displaySize
    val captionItem: StatusItem<T>? get() = core.captionItem
    val contentQuality: String get() = core.contentQuality
    val positionInFeed: Int? get() = core.positionInFeed
    val moreStoriesSectionLink: ValidSectionLink? get() = core.moreStoriesSectionLink
    val isInGroup: Boolean get() = core.isInGroup

    /** The server's type name, such as "post" or "video". */
    abstract val type: String

    /** Two typed items are equal when they are of the same kind and wrap equal server items. */
    override fun equals(other: Any?): Boolean =
        other is ValidItem<*> && other.javaClass == javaClass && other.legacyItem == legacyItem

    override fun hashCode(): Int = legacyItem.hashCode()

    /** How much room the server asks the item to take in a feed. */
    enum class Size { Small, Medium, Large, FullPage, Undefined }
}

/** Fields shared by every [ValidItem], in the order the converter fills them. */
class ItemCore<out T : FeedItem>(
    val id: String,
    val sourceDomain: String?,
    val legacyItem: T,
    val sourceUrl: String?,
    val hasPaywall: Boolean,
    val dateCreated: Long?,
    val displaySize: ValidItem.Size?,
    val contentQuality: String,
    val captionItem: StatusItem<T>?,
    val positionInFeed: Int?,
    val moreStoriesSectionLink: ValidSectionLink?,
    val isInGroup: Boolean,
)

/** Items that name an author. */
interface AuthorInterface {
    val authorSectionLink: ValidSectionLink?
    val authorDisplayName: String?
}

/** Items whose opening is tracked as a click on behalf of an advertiser. */
interface ValidClickableItem {
    val clickValue: String?
    val clickTrackingUrls: List<String>?
    val sourceUrl: String?
}

data class AuthorCore(
    val authorDisplayName: String?,
    val authorSectionLink: ValidSectionLink?,
    val authorImage: ValidImage?,
    val authorUsername: String?,
)

class PostItem<out T : FeedItem>(
    core: ItemCore<T>,
    val title: String?,
    val excerpt: String?,
    val images: List<ValidImage>?,
    override val authorSectionLink: ValidSectionLink?,
    override val authorDisplayName: String?,
    override val clickValue: String?,
    override val clickTrackingUrls: List<String>?,
) : ValidItem<T>(core), AuthorInterface, ValidClickableItem {
    override val type: String get() = FeedItem.TYPE_POST
}

class AudioItem<out T : FeedItem>(
    core: ItemCore<T>,
    val title: String?,
    val artist: String?,
    val description: String?,
    val albumArtImage: ValidImage?,
    val audioUrl: String?,
    override val authorSectionLink: ValidSectionLink?,
    override val authorDisplayName: String?,
) : ValidItem<T>(core), AuthorInterface {
    override val type: String get() = FeedItem.TYPE_AUDIO
}

/** A video played from a file ([VideoUrlItem]) or on YouTube ([VideoYoutubeItem]). */
sealed class VideoItem<out T : FeedItem>(
    core: ItemCore<T>,
    val title: String?,
    val description: String?,
    val image: ValidImage?,
    /** Seconds; null when unknown. */
    val duration: Int?,
    override val authorSectionLink: ValidSectionLink?,
    override val authorDisplayName: String?,
    override val clickValue: String?,
    override val clickTrackingUrls: List<String>?,
) : ValidItem<T>(core), AuthorInterface, ValidClickableItem {
    override val type: String get() = FeedItem.TYPE_VIDEO
}

class VideoUrlItem<out T : FeedItem>(
    core: ItemCore<T>,
    title: String?,
    description: String?,
    image: ValidImage?,
    duration: Int?,
    authorSectionLink: ValidSectionLink?,
    authorDisplayName: String?,
    clickValue: String?,
    clickTrackingUrls: List<String>?,
    val videoUrl: String,
) : VideoItem<T>(core, title, description, image, duration, authorSectionLink, authorDisplayName, clickValue, clickTrackingUrls)

class VideoYoutubeItem<out T : FeedItem>(
    core: ItemCore<T>,
    title: String?,
    description: String?,
    image: ValidImage?,
    duration: Int?,
    authorSectionLink: ValidSectionLink?,
    authorDisplayName: String?,
    clickValue: String?,
    clickTrackingUrls: List<String>?,
    val youtubeVideoId: String?,
) : VideoItem<T>(core, title, description, image, duration, authorSectionLink, authorDisplayName, clickValue, clickTrackingUrls)

class AlbumItem<out T : FeedItem>(
    core: ItemCore<T>,
    val title: String?,
    val description: String?,
    val images: List<ValidImage>,
    override val authorSectionLink: ValidSectionLink?,
    override val authorDisplayName: String?,
) : ValidItem<T>(core), AuthorInterface {
    override val type: String get() = FeedItem.TYPE_ALBUM
}

class ImageItem<out T : FeedItem>(
    core: ItemCore<T>,
    val title: String?,
    val image: ValidImage,
    val adMetricValues: AdMetricValues?,
    override val authorSectionLink: ValidSectionLink?,
    override val authorDisplayName: String?,
) : ValidItem<T>(core), AuthorInterface {
    override val type: String get() = FeedItem.TYPE_IMAGE

    /**
     * An undefined size becomes full page when [image] suits a [width] x [height] page, else the
     * feed's default size; explicit sizes are kept.
     */
    fun resolveSize(image: ValidImage, size: Size, width: Int, height: Int): Size = when {
        size != Size.Undefined -> size
        FullPageImageChecker.isFullPageImageSuitable(this, image, width, height) -> Size.FullPage
        else -> SectionFeedAdapter.defaultSize
    }
}

class StatusItem<out T : FeedItem>(
    core: ItemCore<T>,
    val text: String?,
    /** Layout style the server asks for, such as "intro". */
    val style: String?,
    val sectionLinks: List<ValidSectionLink>,
    override val authorSectionLink: ValidSectionLink?,
    override val authorDisplayName: String?,
) : ValidItem<T>(core), AuthorInterface {
    override val type: String get() = FeedItem.TYPE_STATUS
}

class SectionLinkItem<out T : FeedItem>(
    core: ItemCore<T>,
    val title: String,
    val sectionLink: ValidSectionLink,
    val image: ValidImage?,
    val feedType: String?,
    val authorDisplayName: String?,
    val authorImage: ValidImage?,
    /** Follower count, when the server sends one. */
    val followers: Int?,
    private val storyboard: Boolean,
) : ValidItem<T>(core) {
    override val type: String get() = FeedItem.TYPE_SECTION

    val remoteId: String get() = sectionLink.remoteId

    fun isStoryboardSection(): Boolean = storyboard
}

/** A group of items shown together, in a carousel or under a header. */
class FranchiseItem<out T : FeedItem>(
    core: ItemCore<T>,
    val items: List<ValidItem<T>>,
    val title: String?,
    /** Show the group's members as single items rather than under a header. */
    val showAsSingleItem: Boolean,
    val numbered: Boolean,
    val sectionLink: ValidSectionLink?,
    val groupType: String?,
    val style: String?,
) : ValidItem<T>(core) {
    override val type: String get() = FeedItem.TYPE_FRANCHISE
}

/** A group summarized as one story, opened like an article. */
class RoundupItem<out T : FeedItem>(
    core: ItemCore<T>,
    val title: String?,
    val items: List<ValidItem<T>>,
) : ValidItem<T>(core) {
    override val type: String get() = FeedItem.TYPE_ROUNDUP
}

/** Someone's activity (a like, a flip) shown as the item it refers to. */
class ActivityItem<out T : FeedItem>(
    core: ItemCore<T>,
    val refersTo: ValidItem<T>,
) : ValidItem<T>(core) {
    override val type: String get() = FeedItem.TYPE_ACTIVITY
}

/** An advertisement wrapping the item it shows. */
class NativeAdItem<out T : FeedItem>(
    core: ItemCore<T>,
    val item: ValidItem<T>,
    val flintAd: Ad?,
    override val clickValue: String?,
    override val clickTrackingUrls: List<String>?,
) : ValidItem<T>(core), ValidClickableItem {
    override val type: String get() = FeedItem.TYPE_NATIVE_AD
}

/** The cover of a section: its title, image and author, shown above the feed. */
data class SectionCoverItem<out T : FeedItem>(
    private val itemCore: ItemCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    val author: AuthorCore,
) : ValidItem<T>(itemCore) {
    override val type: String get() = FeedItem.TYPE_SECTION_COVER

    val authorDisplayName: String? get() = author.authorDisplayName
    val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink
    val authorImage: ValidImage? get() = author.authorImage
    val authorUsername: String? get() = author.authorUsername
}
