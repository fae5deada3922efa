/*
 * Maps a server FeedItem onto its typed ValidItem. convert rejects blank ids, then picks a branch
 * by the type string; every branch builds the shared ItemCore through FeedItem.core, attaching the
 * flipper's comment only for post, image, video, album, audio and section items. Groups, roundups,
 * activities and native ads call convert again on their children or refersTo, so nesting of any
 * depth follows the same rules and children that fail conversion simply vanish.
 */
package flipboard.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Checks a server item and turns it into its typed [ValidItem], or null when the item lacks what
 * its type needs (an id, a URL, an image...) or its type is not shown in feeds. With
 * [withCaption] an item flipped with a comment gets the comment as its [ValidItem.captionItem];
 * callers that show the item alone (history, detail views) leave the caption out.
 */
@JvmOverloads
fun FeedItem.toValidItem(withCaption: Boolean = true): ValidItem<FeedItem>? = convert(this, withCaption, inGroup = parentGroup != null)

/** The item as a playable video, or null when it is not one. */
@JvmOverloads
fun FeedItem.toVideoItem(withCaption: Boolean = true): VideoItem<FeedItem>? = toValidItem(withCaption) as? VideoItem<FeedItem>

/** A "section" item (or a sidebar entry) as a link to its section; null without a section id. */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    // Read once into a local so the nullable property can be used with safe calls; each field
    // below takes the section's value first and falls back to the item's own, except boardId.
    val sectionData = section
    // Blank ids are skipped, e.g. section remoteid "" with item remoteid "abc" gives "abc"; with
    // neither the item is not a link.
    val id = sectionData?.remoteid?.takeIf { it.isNotBlank() } ?: remoteid?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        remoteId = id,
        type = sectionData?.type ?: type,
        feedType = sectionData?.feedType ?: feedType,
        title = sectionData?.title ?: title,
        description = sectionData?.description ?: description,
        image = (sectionData?.tileImage ?: sectionData?.image ?: image)?.toValidImage(),
        service = sectionData?.service ?: service,
        isPrivate = sectionData?._private ?: _private,
        authorDisplayName = sectionData?.authorDisplayName ?: authorDisplayName,
        authorUsername = sectionData?.authorUsername ?: authorUsername,
        verifiedType = sectionData?.verifiedType ?: verifiedType,
        boardId = sectionData?.boardId,
    )
}

private fun convert(item: FeedItem, withCaption: Boolean, inGroup: Boolean): ValidItem<FeedItem>? {
    // A blank id rejects the item before any other work, which also removes such children from
    // groups, roundups, activities and ads.
    if (item.id.isBlank()) return null
    // A lambda so each branch decides whether the caption is attached; status, group, roundup,
    // activity, native ad and cover items always pass null.
    val core = { captionItem: StatusItem<FeedItem>? -> item.core(captionItem, inGroup) }
    val caption = if (withCaption) item.captionStatus(inGroup) else null
    val author = item.authorSectionLink?.toValidSectionLink()
    return when (item.type) {
        // An item with no usable image gets a null images list rather than an empty one.
        FeedItem.TYPE_POST -> PostItem(
            core(caption), item.strippedTitle ?: item.title, item.strippedExcerptText ?: item.excerptText,
            item.allImages().takeIf { it.isNotEmpty() }, author, item.authorDisplayName,
            item.clickValue, item.clickTrackingUrls
        )
        FeedItem.TYPE_STATUS -> StatusItem(
            core(null), item.plainText ?: item.text, item.itemRenderHints?.style,
            item.sectionLinks.orEmpty().mapNotNull { it.toValidSectionLink() }, author, item.authorDisplayName
        )
        FeedItem.TYPE_IMAGE -> item.image?.toValidImage()?.let { image ->
            ImageItem(core(caption), item.strippedTitle ?: item.title, image, item.adMetricValues, author, item.authorDisplayName)
        }
        FeedItem.TYPE_VIDEO -> item.toVideo(core(caption), author)
        FeedItem.TYPE_ALBUM -> item.allImages().takeIf { it.isNotEmpty() }?.let { images ->
            AlbumItem(core(caption), item.strippedTitle ?: item.title, item.strippedExcerptText ?: item.description, images, author, item.authorDisplayName)
        }
        // The author display name is also passed as the artist, and the audio URL falls back from
        // videoUrl to sourceURL.
        FeedItem.TYPE_AUDIO -> AudioItem(
            core(caption), item.strippedTitle ?: item.title, item.authorDisplayName,
            item.strippedExcerptText ?: item.description, (item.image ?: item.getPosterImage())?.toValidImage(),
            item.videoUrl ?: item.sourceURL, author, item.authorDisplayName
        )
        FeedItem.TYPE_SECTION -> item.toValidSectionLink()?.let { link ->
            SectionLinkItem(
                core(caption), link.title ?: item.title.orEmpty(), link, link.image ?: item.image?.toValidImage(),
                link.feedType, item.section?.authorDisplayName ?: item.authorDisplayName,
                (item.section?.authorImage ?: item.authorImage)?.toValidImage(), item.section?.followers,
                item.isStoryboardSection || item.section?.feedType == "storyboard"
            )
        }
        // A group whose children all fail conversion is dropped; a roundup below is kept even when
        // empty.
        FeedItem.TYPE_GROUP, FeedItem.TYPE_FRANCHISE -> {
            val children = item.children(withCaption)
            if (children.isEmpty()) null else FranchiseItem(
                core(null), children, item.title,
                item.groupRenderHints?.showAsSingleItem ?: false,
                item.groupRenderHints?.numbered ?: false,
                item.moreStoriesSectionLink?.toValidSectionLink(),
                item.groupRenderHints?.type,
                item.groupRenderHints?.style
            )
        }
        FeedItem.TYPE_ROUNDUP -> RoundupItem(core(null), item.title, item.children(withCaption))
        // The referred item is converted with this item's caption and group flags; if it fails,
        // the activity is dropped too.
        FeedItem.TYPE_ACTIVITY -> item.refersTo?.let { convert(it, withCaption, inGroup) }?.let { ActivityItem(core(null), it) }
        // The advertised item is converted without a caption; the ad comes from flintAd, else from
        // the ad holder.
        FeedItem.TYPE_NATIVE_AD -> item.refersTo?.let { convert(it, false, inGroup) }?.let { wrapped ->
            NativeAdItem(core(null), wrapped, item.flintAd ?: item.adHolder?.ad, item.clickValue, item.clickTrackingUrls)
        }
        // Never null: the section id falls back from the section's remoteid to the item's remoteid
        // and finally its id.
        FeedItem.TYPE_SECTION_COVER -> SectionCoverItem(
            core(null), item.section?.remoteid ?: item.remoteid ?: item.id, item.title.orEmpty(),
            (item.image ?: item.section?.image)?.toValidImage(), item.imageAttribution,
            item.description ?: item.section?.description,
            AuthorCore(item.authorDisplayName, author, item.authorImage?.toValidImage(), item.authorUsername)
        )
        else -> null
    }
}

private fun FeedItem.core(captionItem: StatusItem<FeedItem>?, inGroup: Boolean) = ItemCore(
    id,
    sourceDomain ?: sourceURL?.toHttpUrlOrNull()?.topPrivateDomain(),
    this,
    sourceURL,
    paywall,
    dateCreated.takeIf { it > 0 },
    itemRenderHints?.displaySize(),
    contentQuality ?: "default",
    captionItem,
    itemInsertIndex.takeIf { it >= 0 },
    moreStoriesSectionLink?.toValidSectionLink(),
    inGroup
)

/** The comment someone added when flipping this item, as a status by that person. */
private fun FeedItem.captionStatus(inGroup: Boolean): StatusItem<FeedItem>? {
    val text = getCaption()?.takeIf { it.isNotBlank() } ?: return null
    // The flipper is the first author-type link in the reason, else the item's own author.
    val flipper = getReason()?.getSectionLinks()?.firstOrNull { it.type == "author" } ?: authorSectionLink
    // The caption gets its own id, id plus "-caption", shares the item as legacyItem and carries
    // no paywall, size, position or more-stories link.
    return StatusItem(
        ItemCore("$id-caption", sourceDomain, this, sourceURL, false, dateCreated.takeIf { it > 0 }, null, "default", null, null, null, inGroup),
        text, null, sectionLinks.orEmpty().mapNotNull { it.toValidSectionLink() },
        flipper?.toValidSectionLink(), flipper?.authorDisplayName ?: flipper?.title
    )
}

/**
 * The item's image comes first, then each child's; duplicates are removed by ValidImage equality,
 * which compares the largest available URL.
 */
private fun FeedItem.allImages(): List<ValidImage> =
    (listOfNotNull(image) + items.orEmpty().mapNotNull { it.image }).mapNotNull { it.toValidImage() }.distinct()

private fun FeedItem.children(withCaption: Boolean): List<ValidItem<FeedItem>> = items.orEmpty().mapNotNull { child ->
    child.parentGroup = this
    convert(child, withCaption, inGroup = true)
}

private fun FeedItem.toVideo(core: ItemCore<FeedItem>, author: ValidSectionLink?): VideoItem<FeedItem>? {
    val image = (image ?: getPosterImage())?.toValidImage()
    val seconds = duration.takeIf { it > 0 }?.toInt()
    val title = strippedTitle ?: title
    val excerpt = strippedExcerptText ?: description
    val youtubeId = youtubeVideoId()
    if (youtubeId != null) {
        return VideoYoutubeItem(core, title, excerpt, image, seconds, author, authorDisplayName, clickValue, clickTrackingUrls, youtubeId)
    }
    // Without a YouTube id, the first of h264URL, videoUrl and sourceURL is played; with none the
    // video is rejected.
    val url = h264URL ?: videoUrl ?: sourceURL ?: return null
    return VideoUrlItem(core, title, excerpt, image, seconds, author, authorDisplayName, clickValue, clickTrackingUrls, url)
}

/** The YouTube video id of a YouTube item, read from its watch, embed or short URL. */
private fun FeedItem.youtubeVideoId(): String? {
    val url = (sourceURL ?: videoUrl)?.toHttpUrlOrNull() ?: return null
    val host = url.host.removePrefix("www.").removePrefix("m.")
    return when {
        host == "youtu.be" -> url.pathSegments.firstOrNull()?.takeIf { it.isNotBlank() }
        host == "youtube.com" && url.queryParameter("v") != null -> url.queryParameter("v")
        // youtu.be/abc, watch?v=abc and youtube.com/embed/abc all give "abc"; a bare /embed gives
        // null from getOrNull.
        host == "youtube.com" && url.pathSegments.firstOrNull() in setOf("embed", "shorts", "v") -> url.pathSegments.getOrNull(1)
        else -> null
    }
}
