/*
 * A replacement for the app's API server, for tests and local runs: turns the state into the JSON
 * objects the app's Gson models read (FeedItem, FeedSectionLink, Image, UserService, Magazine,
 * TocSection, FeedSection, TopicInfo...), as seen by one user ([viewer]). Links to images and
 * article pages point at this server ([base]).
 */
package stubs.server

import java.net.URLEncoder

/**
 * Renders the shared State as the JSON-ready maps the app reads, as seen by the one user `viewer`,
 * and reads that State without changing it. `sectionLink` is the hub: it tries a catalogue section
 * first, then a magazine, a board and a profile, and returns the first match. `feedSection`,
 * `sectionItem`, `boardToc` and the item views all build on it. Image and article URLs point at
 * `base`, and each resized image keeps the original's aspect ratio. `item` calls itself once for
 * similar stories, with `withSimilar` false, so the nesting stops after one level.
 */
class Views(private val s: State, val base: String, val viewer: String) {

    val viewerAccount: Account? get() = s.account(viewer)

    // Images and links

    fun imageUrl(key: String, width: Int, height: Int): String =
        if (key.startsWith("http://") || key.startsWith("https://")) key
        else "${base}img/${enc(key)}.png?w=$width&h=$height"

    /** An Image object in the sizes the app picks from; [width] x [height] is the original. */
    fun image(key: String?, width: Int = 1280, height: Int = 720): Map<String, Any?>? {
        if (key == null) return null
        fun sized(w: Int) = imageUrl(key, w, maxOf(1, w * height / maxOf(1, width)))
        return obj(
            "original_url" to imageUrl(key, width, height),
            "smallURL" to sized(240),
            "mediumURL" to sized(640),
            "largeURL" to sized(minOf(1280, width)),
            "xlargeURL" to sized(minOf(2048, width)),
            "original_width" to width,
            "original_height" to height,
            "dominant_colors" to listOf(Png.colorHex(key)),
        )
    }

    fun avatar(account: Account?): Map<String, Any?>? = account?.let { image(it.image ?: "avatar-${it.uid}", 200, 200) }

    fun articleUrl(item: Item): String = item.externalUrl ?: "${base}articles/${enc(item.id)}"

    /** The web page of a person; the app opens such links itself, resolving them into sections through this server. */
    fun profileUrl(account: Account): String = "$WEB@${enc(account.username)}"

    fun magazineUrl(m: Magazine): String = "$WEB@${enc(s.accounts[m.ownerUid]?.username ?: m.ownerUid)}/${enc(m.id)}"

    fun sectionUrl(id: String): String =
        s.magazineByRemoteId(id)?.let(::magazineUrl) ?: profileAccount(id)?.let(::profileUrl) ?: "${WEB}section/${enc(id)}"

    // Section links

    fun authorLink(account: Account): MutableMap<String, Any?> = obj(
        "type" to "author",
        "remoteid" to account.profileSectionId,
        "feedType" to "profile",
        "service" to "flipboard",
        "title" to account.name,
        "description" to account.description,
        "userID" to account.uid,
        "username" to account.username,
        "authorDisplayName" to account.name,
        "authorUsername" to account.username,
        "image" to avatar(account),
        "imageURL" to avatar(account)?.get("original_url"),
        "private" to account.privateProfile,
    )

    fun topicLink(section: CatalogSection): MutableMap<String, Any?> = obj(
        "type" to "topic",
        "remoteid" to section.id,
        "feedType" to section.feedType,
        "service" to section.service,
        "title" to section.title,
        "description" to section.description,
        "image" to image(section.image),
        "imageURL" to section.image?.let { imageUrl(it, 640, 360) },
    )

    fun magazineLink(m: Magazine): MutableMap<String, Any?> {
        val owner = s.accounts[m.ownerUid]
        return obj(
            "type" to "magazine",
            "remoteid" to m.remoteId,
            "feedType" to if (m.community) "community" else "magazine",
            "service" to "flipboard",
            "title" to m.title,
            "description" to m.description,
            "image" to magazineImage(m),
            "imageURL" to magazineImage(m)?.get("mediumURL"),
            "userID" to m.ownerUid,
            "authorDisplayName" to owner?.name,
            "authorUsername" to owner?.username,
            "authorImage" to avatar(owner),
            "private" to m.isPrivate,
        )
    }

    fun boardLink(b: Board): MutableMap<String, Any?> = obj(
        "type" to "topic",
        "remoteid" to b.remoteId,
        "feedType" to b.feedType,
        "service" to "flipboard",
        "title" to b.title,
        "description" to b.description,
        "boardId" to b.id,
        "image" to image(boardImageKey(b)),
    )

    /** The link to any section the server knows, or null. */
    fun sectionLink(id: String): MutableMap<String, Any?>? {
        s.sections[id]?.let { return topicLink(it) }
        s.magazineByRemoteId(id)?.let { return magazineLink(it) }
        s.boardById(id)?.let { return boardLink(it) }
        profileAccount(id)?.let { return authorLink(it) }
        return null
    }

    /** The person of a profile section id ("flipboard/user%2F<uid>", "flipboard/username%2F<name>", or their last part). */
    fun profileAccount(id: String): Account? {
        val rest = id.removePrefix("flipboard/").replace("%2F", "/").replace("%2f", "/")
        return when {
            rest.startsWith("user/") -> s.account(rest.removePrefix("user/"))
            rest.startsWith("username/") -> s.accountByUsername(rest.removePrefix("username/"))
            else -> null
        }
    }

    fun magazineImage(m: Magazine): Map<String, Any?>? {
        val first = m.flips.asReversed().firstNotNullOfOrNull { s.items[it.itemId]?.takeIf { item -> item.image != null } }
        return if (first != null) image(first.image, first.imageWidth, first.imageHeight) else image("magazine-${m.id}", 640, 480)
    }

    fun boardImageKey(b: Board): String? =
        (listOfNotNull(b.rootTopic) + b.sections).firstNotNullOfOrNull { s.sections[it]?.image } ?: "board-${b.id}"

    // Users

    fun userService(a: Account, includePrivate: Boolean): MutableMap<String, Any?> = obj(
        "service" to "flipboard",
        "userid" to a.uid,
        "screenname" to a.username,
        "name" to a.name,
        "description" to a.description,
        "profileImage" to avatar(a),
        "profileSectionLink" to authorLink(a),
        "privateProfile" to a.privateProfile,
        "email" to if (includePrivate) a.email else null,
        "confirmedEmail" to if (includePrivate) a.confirmedEmail else null,
    )

    /** The UserInfo answer of sign-in and account calls: the account, its linked sign-ins and magazines. */
    fun userInfo(a: Account): MutableMap<String, Any?> {
        val services = ArrayList<Any?>()
        services.add(userService(a, true))
        a.ssoLinks.forEach { (service, subject) ->
            services.add(obj("service" to service, "userid" to subject, "name" to a.name, "screenname" to a.username))
        }
        return ok(
            "userid" to a.uid,
            "myServices" to services,
            "myReadLaterServices" to emptyList<Any>(),
            "magazines" to s.magazinesOwnedBy(a.uid).map(::magazine),
            "states" to listOf(userState(a)),
        )
    }

    fun userState(a: Account): MutableMap<String, Any?> = ok(
        "userid" to a.uid.toLongOrNull(),
        "revision" to a.stateRevision,
        "type" to "user",
        "state" to obj("data" to a.stateData, "revision" to a.stateRevision),
    )

    // Magazines and sections

    fun magazine(m: Magazine): MutableMap<String, Any?> = obj(
        "remoteid" to m.remoteId,
        "title" to m.title,
        "description" to m.description,
        "service" to "flipboard",
        "feedType" to if (m.community) "community" else "magazine",
        "image" to magazineImage(m),
        "imageURL" to magazineImage(m)?.get("mediumURL"),
        "magazineTarget" to m.id,
        "magazineCategory" to m.category,
        "magazineVisibility" to m.visibility,
        "magazineIsDefault" to m.isDefault,
        "link" to magazineUrl(m),
        "author" to s.accounts[m.ownerUid]?.let(::authorLink),
        "magazineContributorsCanInviteOthers" to m.contributorsCanInviteOthers,
    )

    fun boardToc(b: Board): MutableMap<String, Any?> = obj(
        "remoteid" to b.remoteId,
        "feedType" to b.feedType,
        "title" to b.title,
        "description" to b.description,
        "service" to "flipboard",
        "image" to image(boardImageKey(b)),
        "imageURL" to boardImageKey(b)?.let { imageUrl(it, 640, 360) },
        "boardId" to b.id,
        "rootTopic" to b.rootTopic?.let { sectionLink(it) },
        "subsections" to b.sections.mapNotNull { sectionLink(it) },
        "version" to b.version,
        "magazines" to b.magazines,
    )

    fun magazineToc(m: Magazine): MutableMap<String, Any?> = obj(
        "remoteid" to m.remoteId,
        "feedType" to if (m.community) "community" else "magazine",
        "title" to m.title,
        "description" to m.description,
        "service" to "flipboard",
        "image" to magazineImage(m),
        "imageURL" to magazineImage(m)?.get("mediumURL"),
        "private" to m.isPrivate,
    )

    /** A FeedSection (favorites, section items) for any known section id; null when unknown. */
    fun feedSection(id: String, described: Pair<String?, String?>? = null): MutableMap<String, Any?>? {
        val link = sectionLink(id) ?: described?.let { (title, imageUrl) ->
            obj("remoteid" to id, "feedType" to "topic", "service" to "flipboard", "title" to title, "imageURL" to imageUrl)
        } ?: return null
        val topic = s.sections[id]
        return obj(
            "remoteid" to id,
            "type" to link["type"],
            "feedType" to link["feedType"],
            "title" to link["title"],
            "description" to link["description"],
            "service" to "flipboard",
            "socialId" to id,
            "image" to link["image"],
            "tileImage" to link["image"],
            "imageURL" to link["imageURL"],
            "boardId" to link["boardId"],
            "authorDisplayName" to link["authorDisplayName"],
            "authorUsername" to link["authorUsername"],
            "authorImage" to link["authorImage"],
            "followers" to followerCount(id),
            "dynamicFeed" to (topic?.dynamicFeed ?: false),
            "subsections" to topic?.subsections?.mapNotNull { sectionLink(it) },
            "private" to link["private"],
        )
    }

    fun topicInfo(section: CatalogSection): MutableMap<String, Any?> = obj(
        "remoteid" to section.id,
        "title" to section.title,
        "feedType" to section.feedType,
        "customizationType" to section.customizationType,
        "followers" to followerCount(section.id),
        "subsections" to section.subsections.mapNotNull { s.sections[it] }.map { sub ->
            obj("remoteid" to sub.id, "title" to sub.title, "feedType" to sub.feedType, "followers" to followerCount(sub.id))
        },
    )

    /** Followers of a section: the seed's base count plus the users whose home or boards hold it. */
    fun followerCount(id: String): Int {
        s.sections[id]?.let { section ->
            val owners = HashSet<String>()
            s.favorites.forEach { (owner, f) -> if (id in f.sections) owners.add(owner) }
            s.boards.values.forEach { b -> if (b.rootTopic == id || id in b.sections) owners.add(b.ownerUid) }
            return section.baseFollowers + owners.size
        }
        profileAccount(id)?.let { return s.followersOf(it.uid).size }
        s.magazineByRemoteId(id)?.let { m -> return s.favorites.values.count { m.remoteId in it.sections } + m.members.size }
        return 0
    }

    // Items

    /**
     * The item as a FeedItem of [sectionId]; a flip adds who flipped it, with the comment they added. Its similar
     * stories come along [withSimilar], without theirs.
     */
    fun item(item: Item, sectionId: String?, flip: Flip? = null, magazine: Magazine? = null, withSimilar: Boolean = true): MutableMap<String, Any?> {
        val author = item.authorUid?.let { s.accounts[it] }
        val topics = item.topics.mapNotNull { s.sections[it] }
        val liked = s.likes[item.id]?.containsKey(viewer) == true
        val flipper = flip?.let { s.accounts[it.byUid] }
        return obj(
            "type" to item.type,
            "id" to item.id,
            "remoteid" to item.id,
            "sectionID" to sectionId,
            "title" to item.title,
            "strippedTitle" to item.title,
            "excerptText" to item.excerpt,
            "strippedExcerptText" to item.excerpt.takeIf { it.isNotEmpty() },
            "plainText" to if (item.type == "status") item.text else null,
            "text" to if (item.type == "status") item.text else null,
            "sourceURL" to articleUrl(item),
            "sourceDomain" to item.domain,
            "publisher" to item.publisher,
            "service" to "flipboard",
            "dateCreated" to (flip?.date ?: item.dateCreated),
            "language" to "en",
            "authorDisplayName" to (author?.name ?: item.authorName ?: item.publisher),
            "authorUsername" to author?.username,
            "authorImage" to avatar(author),
            "authorSectionLink" to author?.let(::authorLink),
            "userid" to author?.uid,
            "image" to image(item.image, item.imageWidth, item.imageHeight),
            "posterImage" to if (item.type == "video") image(item.image, item.imageWidth, item.imageHeight) else null,
            "videoUrl" to item.videoUrl?.replace("{base}", base),
            "h264URL" to item.videoUrl?.takeIf { it.endsWith(".mp4") }?.replace("{base}", base),
            "duration" to item.duration.takeIf { it > 0 },
            "customizerVideoUrl" to item.loopVideoUrl?.replace("{base}", base),
            "overlayCustomizations" to item.overlays.map(::overlay).takeIf { it.isNotEmpty() },
            "similarItems" to item.similar.takeIf { withSimilar && it.isNotEmpty() }?.mapNotNull { s.items[it] }?.map { item(it, sectionId, withSimilar = false) },
            "topicSectionLink" to topics.firstOrNull()?.let(::topicLink),
            "sectionLinks" to (topics.map(::topicLink) + listOfNotNull(author?.let(::authorLink))),
            "relatedTopicTags" to topics.map { it.title },
            "brandSafetyTags" to listOf("b:clean"),
            "brandSafetyKeywords" to topics.flatMap { it.keywords }.distinct(),
            "brandSafetyAdjacentTopics" to topics.map { it.id },
            "moreStoriesSectionLink" to topics.firstOrNull()?.let(::topicLink),
            "magazineSectionLink" to magazine?.let(::magazineLink),
            "caption" to flip?.caption,
            "reason" to flipper?.let { obj("type" to "flip", "text" to "${it.name} flipped into ${magazine?.title ?: "a magazine"}", "sectionLinks" to listOf(authorLink(it))) },
            "itemActivityId" to item.id,
            "feedItemSocialId" to item.id,
            "canLike" to true,
            "canReply" to true,
            "canShare" to true,
            "canRead" to true,
            "canUnread" to true,
            "canMute" to true,
            "isLiked" to liked,
            "isRead" to (viewerAccount?.readItems?.contains(item.id) ?: false),
            "nsfw" to if (item.nsfw) 1 else 0,
            "paywall" to item.paywall,
            "contentQuality" to "default",
        )
    }

    fun overlay(o: Overlay): Map<String, Any?> = obj(
        "targetMultipageIndex" to o.page,
        "text" to o.text,
        "image" to image(o.image, 600, 200),
        "clickOutURL" to o.link,
        "verticalAlignment" to o.verticalAlignment,
        "horizontalAlignment" to o.horizontalAlignment,
    )

    /** A "section" item that links to [id] (recommendation cards, sidebar entries). */
    fun sectionItem(id: String, sectionId: String?): MutableMap<String, Any?>? {
        val section = feedSection(id) ?: return null
        return obj(
            "type" to "section",
            "id" to "section-$id",
            "remoteid" to id,
            "sectionID" to sectionId,
            "title" to section["title"],
            "description" to section["description"],
            "feedType" to section["feedType"],
            "image" to section["image"],
            "section" to section,
        )
    }

    companion object {
        /** The app's web site: links to it are opened in the app, which asks this server to resolve them. */
        const val WEB = "https://flipboard.com/"
        /** The app's short-link host; this server lengthens those links. */
        const val SHORT = "https://flip.it/"

        fun enc(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
    }
}
