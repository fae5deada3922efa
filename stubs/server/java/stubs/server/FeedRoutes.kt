/*
 * A replacement for the app's API server, for tests and local runs: feeds and what the app reads at
 * start. Section feeds (v1/users/updateFeed: cover stories, topics with their franchises, boards,
 * magazines, profiles, likes, notifications, link resolution), related stories, search, the topic
 * picker's recommendations, the content guide, static config files and user comms.
 */
package stubs.server

import java.security.MessageDigest

object FeedRoutes {

    const val COVER_STORIES = "auth/flipboard/coverstories"
    const val NOTIFICATIONS = "auth/flipboard/notifications"
    private const val DEFAULT_LIMIT = 30

    class Feed(val meta: MutableMap<String, Any?>, val entries: List<MutableMap<String, Any?>>, val sidebar: List<Map<String, Any?>> = emptyList())

    fun register(r: Routes) {
        r.api("users/updateFeed") { c -> updateFeed(c) }
        r.api("users/edu") { c ->
            val ids = c.req.params("edu_id").toSet()
            val results = c.s.userComms.filter { ids.isEmpty() || it.str("id") in ids }
                .map { Response.parse(Response.gson.toJson(it).replace("{base}", c.req.base)) }
            Response.json(ok("results" to results))
        }
        r.api("static") { c -> staticFile(c) }
        r.api("flipboard/recommendBoards") { c ->
            val topics = c.s.sections.values.filter { it.feedType == "topic" }
            Response.json(ok(
                "recommendedResults" to topics.filter { it.recommended }.sortedByDescending { c.views.followerCount(it.id) }.map(c.views::topicInfo),
                "editorialResults" to topics.filter { it.editorial }.map(c.views::topicInfo),
            ))
        }
        r.api("flipboard/sectionContentGuide") { c ->
            val id = c.need("section")
            val links = c.s.sections[id]?.subsections?.mapNotNull { c.views.sectionLink(it) }
                ?: c.s.boardById(id)?.sections?.mapNotNull { c.views.sectionLink(it) }
                ?: return@api Response.json(fail("Unknown section $id", 404))
            Response.json(ok("sections" to links))
        }
        r.api("social/sectionSearch") { c -> search(c) }
        r.api("packages/listPackages") { c ->
            val mine = c.s.storyboards.filter { it.str("owner") == null || it.str("owner") == c.uid || c.s.accountByUsername(it.str("owner") ?: "")?.uid == c.uid }
            Response.json(ok("packages" to mine.map { p ->
                val sectionId = p.str("section") ?: ""
                obj("id" to p.str("id"), "title" to p.str("title"), "section" to (c.s.magazineByRemoteId(sectionId)?.let(c.views::magazineToc)
                    ?: c.views.sectionLink(sectionId)?.let { link -> obj("remoteid" to sectionId, "feedType" to "storyboard", "title" to link["title"], "image" to link["image"]) }))
            }))
        }
    }

    // Static files

    private fun staticFile(c: Call): Response {
        val name = c.req.segments.drop(2).joinToString("/")
        val body = when (name) {
            "editorialBoards.json" -> Response.gson.toJson(obj("results" to c.s.sections.values.filter { it.editorial }.map(c.views::topicInfo)))
            "contentGuide.json" -> Response.gson.toJson(contentGuide(c))
            else -> (c.s.staticFiles["$name@${c.req.lang}"] ?: c.s.staticFiles[name])?.replace("{base}", c.req.base)
        } ?: return Response.notFound("static file $name")
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }.take(16) + "\""
        if (c.req.header("If-None-Match") == etag) return Response(304, "application/json", ByteArray(0), mapOf("ETag" to etag))
        return Response(200, "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8), mapOf("ETag" to etag))
    }

    private fun contentGuide(c: Call): Map<String, Any?> = obj(
        "sections" to c.s.contentGuide.map { folder ->
            obj("title" to folder.str("title"), "groupid" to folder.str("groupid"), "sections" to folder.strings("sections").mapNotNull { id ->
                val link = c.views.sectionLink(Seed.topicId(id)) ?: return@mapNotNull null
                val image = link["image"] as? Map<*, *>
                // Spotlight entries are picture tiles, one a row, at the image's own proportions.
                val brick = if (folder.str("groupid") == "exploreSpotlight" && image != null) obj("imageURL" to image["largeURL"],
                    "width" to image["original_width"], "height" to image["original_height"], "perRow" to 1, "showTitle" to true) else null
                obj("remoteid" to link["remoteid"], "title" to link["title"], "description" to link["description"], "service" to "flipboard",
                    "feedType" to link["feedType"], "imageURL" to image?.get("mediumURL"), "private" to link["private"], "brick" to brick)
            })
        },
        "editions" to c.s.editions.map { e -> Response.parse(Response.gson.toJson(e)).asJsonObject.also { it.addProperty("currentEdition", it.str("language") == c.req.lang) } },
    )

    // Feeds

    private fun updateFeed(c: Call): Response {
        val ids = (c.req.param("sections") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (ids.isEmpty()) throw BadRequest("missing sections")
        val nostream = c.req.query["nostream"]?.firstOrNull() == "true"
        val pageKey = c.req.query["pageKey"]?.firstOrNull()
        val limit = c.req.int("limit", DEFAULT_LIMIT).coerceIn(1, 100)
        val cover = c.req.param("coverSections")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }

        if (nostream) {
            val items = ids.flatMap { id -> feedFor(c, id, cover)?.entries.orEmpty().filter { it["type"] != "sectionCover" } }.take(limit)
            return Response.json(obj("stream" to items))
        }
        val isRelated = c.req.method == "GET" && !c.req.query.containsKey("limit")
        if (isRelated) return Response.stream(ids.mapNotNull { related(c, it) })

        val out = ArrayList<Any?>()
        var known = 0
        for (id in ids) {
            val feed = feedFor(c, id, cover) ?: continue
            known++
            val offset = pageKey?.removePrefix("p")?.toIntOrNull() ?: 0
            val page = feed.entries.drop(offset).take(limit)
            val next = offset + page.size
            val hasMore = next < feed.entries.size
            out.add(feed.meta.apply {
                // An app in the vertical-card variant gets its feeds laid out as vertical card lists.
                if (c.req.param("variant") == "ngl") put("verticalLayout", true)
                put("type", "metadata")
                put("sectionID", id)
                put("pageKey", if (hasMore) "p$next" else null)
                put("neverLoadMore", !hasMore)
            })
            if (offset == 0 && feed.sidebar.isNotEmpty()) out.add(obj("type" to "sidebar", "sectionID" to id, "groups" to feed.sidebar))
            page.forEach { out.add(it.apply { put("sectionID", id) }) }
        }
        if (known == 0) return Response.json(fail("No such section: ${ids.joinToString()}", 404), 404)
        return Response.stream(out)
    }

    /** The whole feed of [id] as [c]'s user sees it, newest first; null when the server does not know it. */
    fun feedFor(c: Call, id: String, cover: List<String>?): Feed? {
        val s = c.s
        val v = c.views
        return when {
            id == COVER_STORIES || id == "auth/flipboard/coverstories/section" -> coverStories(c, cover)
            id == NOTIFICATIONS -> notifications(c)
            s.sections.containsKey(id) -> topicFeed(c, s.sections.getValue(id))
            s.boardById(id) != null -> boardFeed(c, s.boardById(id)!!)
            s.magazineByRemoteId(id) != null -> magazineFeed(c, s.magazineByRemoteId(id)!!)
            v.profileAccount(id) != null -> profileFeed(c, v.profileAccount(id)!!)
            id.startsWith("flipboard/list%2Flikes%2F") -> s.account(id.substringAfterLast("%2F"))?.let { likesFeed(c, it) }
            id.startsWith("flipboard/list%2Fvideos%2F") -> s.account(id.substringAfterLast("%2F"))?.let { videosFeed(c, it) }
            id.startsWith("resolve/flipboard/url/") -> resolve(c, java.net.URLDecoder.decode(id.removePrefix("resolve/flipboard/url/"), "UTF-8"))
            id.startsWith("flipboard/search%2F") || c.req.param("q") != null -> searchFeed(c, id, c.req.param("q") ?: id.substringAfter("%2F"))
            else -> null
        }
    }

    /** Whether the user wants [item] out of their feeds (muted author or source, blocked author). */
    private fun hidden(c: Call, item: Item): Boolean {
        val me = c.me ?: return false
        val author = item.authorUid?.let { c.s.accounts[it] }
        if (author != null) {
            if (author.uid in me.blocked) return true
            // The app names a muted author by their profile section id, or by user id.
            val muted = AccountRoutes.mutedAuthorIds(me)
            if (author.uid in muted || author.profileSectionId in muted || author.username in muted) return true
        }
        return item.domain in AccountRoutes.mutedDomains(me)
    }

    private fun visibleItems(c: Call, items: Sequence<Item>): List<Item> =
        items.filterNot { hidden(c, it) }.distinctBy { it.id }.sortedByDescending { it.dateCreated }.toList()

    /** Topic ids [id] stands for: itself and its subtopics, less those the user's board for it removed. */
    private fun topicScope(c: Call, id: String): Set<String> {
        val board = c.me?.let { me -> c.s.boards.values.firstOrNull { it.ownerUid == me.uid && it.rootTopic == id } }
        val subs = c.s.sections[id]?.subsections.orEmpty()
        val kept = if (board != null) subs.filter { it in board.sections } else subs
        return setOf(id) + kept
    }

    private fun excludedByBoard(c: Call, id: String): Set<String> {
        val board = c.me?.let { me -> c.s.boards.values.firstOrNull { it.ownerUid == me.uid && it.rootTopic == id } } ?: return emptySet()
        return (c.s.sections[id]?.subsections.orEmpty().filterNot { it in board.sections } + board.exclusions).toSet()
    }

    private fun itemsOfSources(c: Call, sources: Collection<String>): Sequence<Item> {
        val s = c.s
        val topics = sources.flatMap { id ->
            when {
                s.sections.containsKey(id) -> topicScope(c, id)
                s.boardById(id) != null -> s.boardById(id)!!.let { b -> (listOfNotNull(b.rootTopic) + b.sections).flatMap { topicScope(c, it) } }
                else -> emptyList()
            }
        }.toSet()
        val magazines = sources.mapNotNull { s.magazineByRemoteId(it) } + sources.mapNotNull { s.boardById(it) }.flatMap { b -> b.magazines.mapNotNull { s.magazineByRemoteId(it) } }
        val people = sources.mapNotNull { c.views.profileAccount(it)?.uid }.toSet()
        val fromTopics = s.items.values.asSequence().filter { item -> item.topics.any { it in topics } }
        val fromMagazines = magazines.filter { canRead(c, it) }.asSequence().flatMap { m -> m.flips.asSequence().mapNotNull { s.items[it.itemId] } }
        val fromPeople = s.magazines.values.filter { !it.isPrivate && (it.ownerUid in people) }.asSequence()
            .flatMap { m -> m.flips.asSequence().filter { it.byUid in people }.mapNotNull { s.items[it.itemId] } }
        return fromTopics + fromMagazines + fromPeople
    }

    private fun coverStories(c: Call, cover: List<String>?): Feed {
        val s = c.s
        val favorites = s.favorites[c.owner]
        val sources = cover?.takeIf { it.isNotEmpty() }
            ?: (favorites?.sections.orEmpty() + s.boards.values.filter { it.ownerUid == c.uid }.map { it.remoteId } +
                c.me?.followingUsers.orEmpty().map { "flipboard/user%2F$it" }).takeIf { it.isNotEmpty() }
            ?: s.sections.values.filter { it.editorial || it.recommended }.map { it.id }
        val entries = visibleItems(c, itemsOfSources(c, sources)).map { c.views.item(it, COVER_STORIES) }.toMutableList()
        val suggestions = s.sections.values.filter { it.feedType == "topic" && it.recommended && it.id !in sources }.take(6)
        if (suggestions.isNotEmpty()) {
            entries.add(minOf(5, entries.size), obj(
                "type" to "group", "id" to "recommended-topics", "title" to "Topics to follow",
                "groupRenderHints" to obj("type" to "recommendedTopics", "showAsSingleItem" to true),
                "items" to suggestions.mapNotNull { c.views.sectionItem(it.id, COVER_STORIES) },
            ))
        }
        return Feed(obj("title" to "Cover Stories", "feedType" to "following", "isCover" to true, "canShare" to false), entries)
    }

    private fun coverItem(c: Call, id: String, title: String, description: String, image: Map<String, Any?>?, author: Account?): MutableMap<String, Any?> = obj(
        "type" to "sectionCover",
        "id" to "cover-$id",
        "remoteid" to id,
        "title" to title,
        "description" to description,
        "image" to image,
        "section" to c.views.feedSection(id),
        "authorDisplayName" to author?.name,
        "authorUsername" to author?.username,
        "authorImage" to c.views.avatar(author),
        "authorSectionLink" to author?.let(c.views::authorLink),
    )

    private fun topicFeed(c: Call, topic: CatalogSection): Feed {
        val s = c.s
        val scope = topicScope(c, topic.id)
        val excluded = excludedByBoard(c, topic.id)
        val items = visibleItems(c, s.items.values.asSequence().filter { item -> item.topics.any { it in scope } && item.topics.none { it in excluded } })
        val entries = ArrayList<MutableMap<String, Any?>>()
        entries.add(coverItem(c, topic.id, topic.title, topic.description, c.views.image(topic.image), null))
        items.forEach { entries.add(c.views.item(it, topic.id)) }
        addFranchises(c, topic.id, entries)
        val magazines = s.magazines.values.filter { m -> !m.isPrivate && !m.community && (m.rootTopic == topic.id || m.flips.any { f -> s.items[f.itemId]?.topics?.any { it in scope } == true }) }
        if (magazines.isNotEmpty()) {
            entries.add(minOf(8, entries.size), obj(
                "type" to "group", "id" to "recommended-magazines-${topic.id}", "title" to "Magazines about ${topic.title}",
                "groupRenderHints" to obj("type" to "recommendedMagazines", "showAsSingleItem" to true),
                "items" to magazines.take(6).mapNotNull { c.views.sectionItem(it.remoteId, topic.id) },
            ))
        }
        val sidebar = ArrayList<Map<String, Any?>>()
        if (topic.subsections.isNotEmpty()) {
            sidebar.add(obj("groupId" to "tabs", "title" to topic.title, "renderHints" to listOf(obj("type" to "tabs")),
                "items" to (listOf(topic.id) + topic.subsections).mapNotNull { c.views.sectionItem(it, topic.id) }))
        }
        sidebar.add(obj("groupId" to "metrics", "metrics" to listOf(metric("follower", "Followers", c.views.followerCount(topic.id)))))
        val meta = obj(
            "title" to topic.title, "description" to topic.description, "feedType" to topic.feedType,
            "imageURL" to topic.image?.let { c.views.imageUrl(it, 640, 360) }, "tileImage" to c.views.image(topic.image),
            "subsections" to topic.subsections.mapNotNull { c.views.sectionLink(it) },
            "dynamicFeed" to topic.dynamicFeed, "canShare" to true,
            "rootTopic" to topic.id,
            "adHints" to topic.adUnit?.let { unit -> obj("units" to listOf(obj("type" to "dfp", "unit_id" to unit, "kvs" to obj("topic" to topic.title)))) },
        )
        return Feed(meta, entries, sidebar)
    }

    private fun boardFeed(c: Call, board: Board): Feed {
        val excluded = board.exclusions.toSet()
        val items = visibleItems(c, itemsOfSources(c, listOf(board.remoteId)).filter { item -> item.topics.none { it in excluded } })
        val entries = ArrayList<MutableMap<String, Any?>>()
        entries.add(coverItem(c, board.remoteId, board.title, board.description, c.views.image(c.views.boardImageKey(board)), c.s.accounts[board.ownerUid]))
        items.forEach { entries.add(c.views.item(it, board.remoteId)) }
        val meta = obj(
            "title" to board.title, "description" to board.description, "feedType" to board.feedType,
            "subsections" to board.sections.mapNotNull { c.views.sectionLink(it) }, "rootTopic" to board.rootTopic, "canShare" to true,
        )
        return Feed(meta, entries)
    }

    fun canRead(c: Call, m: Magazine): Boolean = !m.isPrivate || c.uid == m.ownerUid || c.uid in m.contributors

    private fun magazineFeed(c: Call, m: Magazine): Feed? {
        if (!canRead(c, m)) return null
        val s = c.s
        val owner = s.accounts[m.ownerUid]
        val entries = ArrayList<MutableMap<String, Any?>>()
        val cover = coverItem(c, m.remoteId, m.title, m.description, c.views.magazineImage(m), owner).apply {
            put("itemActivityId", m.remoteId)
            put("commentary", SocialRoutes.magazineCommentary(c, m))
        }
        entries.add(cover)
        s.storyboards.filter { it.str("section") == m.remoteId }.forEach { sb -> entries.add(storyboard(c, sb.str("id") ?: "sb", sb.str("title") ?: m.title, m, owner)) }
        m.flips.sortedByDescending { it.date }.forEach { flip ->
            val item = s.items[flip.itemId] ?: return@forEach
            if (!hidden(c, item)) entries.add(c.views.item(item, m.remoteId, flip, m))
        }
        val meta = obj(
            "title" to m.title, "description" to m.description, "feedType" to if (m.community) "community" else "magazine",
            "imageURL" to c.views.magazineImage(m)?.get("mediumURL"), "magazineTarget" to m.id,
            "authorDisplayName" to owner?.name, "authorUsername" to owner?.username, "authorImage" to c.views.avatar(owner),
            "authorUserId" to m.ownerUid, "authorDescription" to owner?.description,
            "profileSectionLink" to owner?.let(c.views::authorLink),
            "isContributor" to (c.uid == m.ownerUid || c.uid in m.contributors),
            "member" to (c.uid in m.members), "isGroup" to m.community,
            "canShare" to !m.isPrivate, "rootTopic" to m.rootTopic,
            "sectionItem" to LinkedHashMap(cover).apply { put("type", "section") },
        )
        val sidebar = listOf(obj("groupId" to "metrics", "metrics" to listOf(
            metric("articles", "Stories", m.flips.size),
            metric("follower", "Followers", c.views.followerCount(m.remoteId)),
            metric("contributors", "Contributors", m.contributors.size),
        )))
        return Feed(meta, entries, sidebar)
    }

    fun metric(type: String, name: String, value: Int): Map<String, Any?> = obj("type" to type, "displayName" to name, "raw" to value, "value" to value.toString())

    /** Metrics of a person's profile: flips, likes, magazines, followers, following, storyboards, videos. */
    fun profileMetrics(c: Call, a: Account): List<Map<String, Any?>> {
        val s = c.s
        val flips = s.magazines.values.flatMap { m -> m.flips.filter { it.byUid == a.uid } }
        return listOf(
            metric("articles", "Flips", flips.size),
            metric("favorite", "Likes", s.likes.values.count { a.uid in it }),
            metric("magazineCount", "Magazines", s.magazinesOwnedBy(a.uid).size + s.magazinesContributedBy(a.uid).size),
            metric("follower", "Followers", s.followersOf(a.uid).size),
            metric("follow", "Following", a.followingUsers.size),
            metric("videos", "Videos", flips.count { s.items[it.itemId]?.type == "video" }),
            metric("packageCount", "Storyboards", s.storyboards.count { it.str("owner") == a.username || it.str("owner") == a.uid }),
        )
    }

    private fun profileFeed(c: Call, a: Account): Feed {
        val s = c.s
        val own = c.uid == a.uid
        val entries = ArrayList<MutableMap<String, Any?>>()
        entries.add(coverItem(c, a.profileSectionId, a.name, a.description, c.views.avatar(a), a).apply { put("itemActivityId", a.profileSectionId) })
        s.magazines.values.filter { own || !it.isPrivate }
            .flatMap { m -> m.flips.filter { it.byUid == a.uid }.map { it to m } }
            .sortedByDescending { it.first.date }
            .forEach { (flip, m) -> s.items[flip.itemId]?.let { entries.add(c.views.item(it, a.profileSectionId, flip, m)) } }
        val meta = obj(
            "title" to a.name, "description" to a.description, "feedType" to "profile",
            "imageURL" to c.views.avatar(a)?.get("original_url"),
            "authorDisplayName" to a.name, "authorUsername" to a.username, "authorImage" to c.views.avatar(a),
            "authorUserId" to a.uid, "authorDescription" to a.description, "profileSectionLink" to c.views.authorLink(a), "canShare" to true,
        )
        val magazines = s.magazinesOwnedBy(a.uid).filter { own || !it.isPrivate } + s.magazinesContributedBy(a.uid).filter { own || !it.isPrivate }
        val sidebar = listOf(
            obj("groupId" to "metrics", "metrics" to profileMetrics(c, a)),
            obj("groupId" to "magazines", "title" to "Magazines", "usageType" to "magazines", "items" to magazines.mapNotNull { c.views.sectionItem(it.remoteId, a.profileSectionId) }),
        )
        return Feed(meta, entries, sidebar)
    }

    private fun likesFeed(c: Call, a: Account): Feed {
        val liked = c.s.likes.entries.filter { a.uid in it.value }.sortedByDescending { it.value[a.uid] }.mapNotNull { c.s.items[it.key] }
        val id = "flipboard/list%2Flikes%2F${a.uid}"
        return Feed(obj("title" to "Likes", "feedType" to "list", "canShare" to false), liked.filterNot { hidden(c, it) }.map { c.views.item(it, id) }.toMutableList())
    }

    private fun videosFeed(c: Call, a: Account): Feed {
        val id = "flipboard/list%2Fvideos%2F${a.uid}"
        val videos = c.s.magazines.values.filter { c.uid == a.uid || !it.isPrivate }.flatMap { it.flips }.filter { it.byUid == a.uid }
            .mapNotNull { c.s.items[it.itemId] }.filter { it.type == "video" }
        return Feed(obj("title" to "Videos", "feedType" to "list"), visibleItems(c, videos.asSequence()).map { c.views.item(it, id) })
    }

    private fun notifications(c: Call): Feed? {
        val me = c.me ?: return null
        val s = c.s
        val entries = s.notifications.filter { it.toUid == me.uid && it.fromUid !in me.blocked }.sortedByDescending { it.date }.mapNotNull { n ->
            val from = s.accounts[n.fromUid] ?: return@mapNotNull null
            val item = n.itemId?.let { s.items[it] }
            val magazine = n.magazineId?.let { s.magazineByRemoteId(it) }
            val text = when (n.type) {
                "like" -> "${from.name} liked ${item?.title ?: "your flip"}"
                "comment" -> "${from.name} commented: ${n.text ?: ""}"
                "followYou" -> "${from.name} is now following you"
                "addedPost" -> "${from.name} added a story to ${magazine?.title ?: "your magazine"}"
                "acceptedYourInvite" -> "${from.name} accepted your invite to ${magazine?.title ?: "your magazine"}"
                else -> "${from.name} ${n.text ?: ""}"
            }
            obj(
                "type" to "notification", "id" to n.id, "notificationType" to n.type, "text" to text,
                "authorDisplayName" to from.name, "authorUsername" to from.username, "authorImage" to c.views.avatar(from),
                "dateCreated" to n.date, "isRead" to (n.date <= me.notificationsReadUpTo),
                "sectionLinks" to listOf(c.views.authorLink(from)),
                "referredByItems" to item?.let { listOf(c.views.item(it, magazine?.remoteId, null, magazine)) },
                "magazineSectionLink" to magazine?.let(c.views::magazineLink),
                "contentTitle" to (item?.title ?: magazine?.title),
                "contentImage" to item?.let { c.views.image(it.image, it.imageWidth, it.imageHeight) },
            )
        }
        return Feed(obj("title" to "Notifications", "feedType" to "notifications", "canShare" to false), entries)
    }

    /** The section a web link stands for: an article page of this server, or a person, magazine or section page of the web site. */
    private fun resolve(c: Call, url: String): Feed? {
        val prefix = listOf(c.req.base, Views.WEB, Views.WEB.replace("https://", "https://www.")).firstOrNull { url.startsWith(it) } ?: return null
        val path = url.removePrefix(prefix).substringBefore('?').substringBefore('#')
        val query = Request.parseParams(url.substringAfter('?', ""))
        fun dec(text: String) = java.net.URLDecoder.decode(text, "UTF-8")
        if (path.startsWith("articles/")) {
            val item = c.s.items[dec(path.removePrefix("articles/"))] ?: return null
            return Feed(obj("title" to item.title, "feedType" to "single"), listOf(c.views.item(item, null).apply { put("preselected", true) }))
        }
        if (path.startsWith("section/")) return feedFor(c, dec(path.removePrefix("section/")), null)
        if (path.startsWith("@")) {
            val parts = path.removePrefix("@").split('/').filter { it.isNotEmpty() }
            val account = c.s.accountByUsername(dec(parts[0])) ?: return null
            val m = parts.getOrNull(1)?.let { c.s.magazines[dec(it)] }?.takeIf { it.ownerUid == account.uid } ?: return profileFeed(c, account)
            val feed = magazineFeed(c, m) ?: return null
            val token = query["inviteToken"]?.firstOrNull()
            val inviter = token?.let { m.invites[it] }?.let { c.s.accounts[it] }
            if (token != null && inviter != null && c.uid != m.ownerUid && c.uid !in m.contributors) {
                // Opened from an invite link by someone not yet contributing: the app offers to become a contributor.
                feed.meta["invite"] = obj("title" to m.title, "authorDisplayName" to inviter.name, "magazineTarget" to m.id, "inviteToken" to token)
            }
            return feed
        }
        return null
    }

    private fun searchFeed(c: Call, id: String, q: String): Feed {
        val query = q.lowercase()
        val items = visibleItems(c, c.s.items.values.asSequence().filter { it.title.lowercase().contains(query) || it.excerpt.lowercase().contains(query) })
        return Feed(obj("title" to q, "feedType" to "search"), items.map { c.views.item(it, id) })
    }

    /**
     * The franchises of section [id] put into its [entries]: each where its first member item was (its member items
     * leave the list), or else after the cover.
     */
    private fun addFranchises(c: Call, id: String, entries: MutableList<MutableMap<String, Any?>>) {
        for (f in c.s.franchises.filter { it.sectionId == id }) {
            val members = f.members.mapNotNull { m -> c.s.items[m]?.takeIf { !hidden(c, it) }?.let { c.views.item(it, id) } ?: c.views.sectionItem(m, id) }
            if (members.isEmpty()) continue
            val at = entries.indexOfFirst { it["id"] in f.members }.takeIf { it >= 0 } ?: minOf(1, entries.size)
            entries.removeAll { it["id"] in f.members }
            entries.add(at, obj(
                "type" to "franchise", "id" to f.id, "title" to f.title,
                "groupRenderHints" to obj("numbered" to f.numbered),
                "customizer" to obj("customizations" to obj("title" to f.title, "text" to f.text)),
                "moreStoriesSectionLink" to f.moreSectionId?.let { c.views.sectionLink(it) },
                "items" to members,
            ))
        }
    }

    /** A storyboard of [m]: its cover (a link to the magazine) and a page per flipped story. */
    private fun storyboard(c: Call, id: String, title: String, m: Magazine, owner: Account?): MutableMap<String, Any?> {
        val image = c.views.magazineImage(m)
        val coverPage = obj(
            "type" to "section", "id" to "$id-cover", "remoteid" to m.remoteId, "title" to title,
            "authorDisplayName" to owner?.name, "authorUsername" to owner?.username, "userid" to owner?.uid,
            "authorImage" to c.views.avatar(owner), "authorSectionLink" to owner?.let(c.views::authorLink),
            "section" to obj("remoteid" to m.remoteId, "title" to title, "feedType" to "storyboard", "tileImage" to image, "authorDisplayName" to owner?.name),
        )
        val pages = m.flips.sortedByDescending { it.date }.mapNotNull { flip -> c.s.items[flip.itemId]?.takeIf { !hidden(c, it) }?.let { c.views.item(it, m.remoteId, flip, m) } }
        val magazinePage = obj("type" to "section", "id" to "$id-magazine", "remoteid" to m.remoteId, "title" to m.title,
            "authorDisplayName" to owner?.name, "description" to m.description, "section" to c.views.feedSection(m.remoteId))
        return obj("type" to "group", "id" to id, "title" to title, "sectionID" to m.remoteId,
            "groupRenderHints" to obj("type" to "storyboard"), "items" to listOf(coverPage) + pages + listOf(magazinePage))
    }

    private fun related(c: Call, id: String): MutableMap<String, Any?>? {
        val topic = c.s.sections[id] ?: return null
        val items = visibleItems(c, c.s.items.values.asSequence().filter { it.topics.contains(id) }).take(5)
        if (items.isEmpty()) return null
        return obj("type" to "group", "id" to "related-$id", "title" to "More on ${topic.title}",
            "moreStoriesSectionLink" to c.views.topicLink(topic), "items" to items.map { c.views.item(it, id) })
    }

    // Search

    private class Hit(val category: String, val title: String, val item: Map<String, Any?>)

    private fun hits(c: Call, q: String): List<Hit> {
        val query = q.trim().lowercase()
        if (query.isEmpty()) return emptyList()
        val s = c.s
        val v = c.views
        fun match(vararg texts: String?) = texts.any { it?.lowercase()?.contains(query) == true }
        val out = ArrayList<Hit>()
        s.sections.values.filter { match(it.title, it.description, *it.keywords.toTypedArray()) }.forEach {
            out.add(Hit("topic", "Topics", obj("remoteid" to it.id, "feedType" to it.feedType, "title" to it.title, "description" to it.description,
                "imageURL" to it.image?.let { k -> v.imageUrl(k, 240, 240) }, "service" to "flipboard", "followers" to v.followerCount(it.id),
                "customizationType" to it.customizationType)))
        }
        s.accounts.values.filter { !it.deactivated && it.uid !in (c.me?.blocked ?: emptySet<String>()) && match(it.name, it.username, it.description) }.forEach {
            out.add(Hit("profile", "People", obj("remoteid" to it.profileSectionId, "feedType" to "profile", "title" to it.name, "description" to it.description,
                "imageURL" to v.avatar(it)?.get("smallURL"), "service" to "flipboard", "followers" to s.followersOf(it.uid).size)))
        }
        s.magazines.values.filter { !it.isPrivate && match(it.title, it.description) }.forEach {
            out.add(Hit("magazine", "Magazines", obj("remoteid" to it.remoteId, "feedType" to if (it.community) "community" else "magazine", "title" to it.title,
                "description" to it.description, "imageURL" to v.magazineImage(it)?.get("smallURL"), "service" to "flipboard",
                "followers" to v.followerCount(it.remoteId))))
        }
        return out
    }

    private fun search(c: Call): Response {
        val q = c.req.param("q") ?: ""
        // "vertical" asks for the topics (the board creator's search)
        val seeMore = c.req.query["see_more"]?.firstOrNull()?.let { if (it == "vertical") "topic" else it }
        val nostream = c.req.query["nostream"]?.firstOrNull() == "true"
        val hits = hits(c, if (seeMore != null && c.s.sections.containsKey(q)) c.s.sections.getValue(q).title else q)
        val groups = hits.groupBy { it.category }.filterKeys { seeMore == null || it == seeMore }
        val perGroup = if (seeMore != null) 50 else 5
        fun category(key: String, list: List<Hit>) = obj(
            "category" to key, "type" to key, "categoryTitle" to list.first().title,
            "moreResult" to if (list.size > perGroup) key else null,
            "searchResultItems" to list.take(perGroup).map { it.item },
        )
        return when {
            nostream -> Response.json(obj("stream" to groups.map { (k, v) -> category(k, v) }))
            seeMore != null -> Response.stream(groups.map { (k, v) -> category(k, v) })
            else -> Response.stream(hits.map { h -> LinkedHashMap(h.item).apply { put("categoryList", h.category); put("categoryTitle", h.title) } })
        }
    }
}
