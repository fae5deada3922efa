/*
 * A replacement for the app's API server, for tests and local runs: what people do with items and
 * with each other. Likes, comments and votes, commentary and profile metrics, follows, followers
 * and blocks, flips (compose) with image upload, short links, reports, read marks and the unread
 * notification count.
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object SocialRoutes {

    /** The activity id the profile screen asks metrics for: "flipboard-_posts_:m:<uid>-0". */
    private val PROFILE_ACTIVITY = Regex("^flipboard-_posts_:m:(\\w+)-0$")

    fun register(r: Routes) {
        r.api("social/like") { c -> like(c, true) }
        r.api("social/unlike") { c -> like(c, false) }
        r.api("social/commentary") { c -> Response.json(commentary(c, c.req.params("oid"))) }
        r.api("social/activity") { c -> Response.json(commentary(c, c.req.params("oid"))) }
        r.api("social/comments") { c -> Response.json(commentary(c, listOf(c.need("oid")))) }
        r.api("social/reply") { c -> reply(c) }
        r.api("social/getMyFlipboardLists") { c -> Response.json(ok("items" to localSections(c).map { obj("type" to "section", "section" to c.views.topicLink(it)) })) }
        r.api("social/replyRemove") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val target = c.need("target")
            val comment = c.s.comments.firstOrNull { it.id == target && !it.removed }
                ?: return@api Response.json(fail("No such comment.", 404))
            val itemAuthor = c.s.items[comment.itemId]?.authorUid
            if (comment.uid != me.uid && itemAuthor != me.uid) return@api Response.json(fail("You cannot remove this comment.", 403))
            comment.removed = true
            Response.json(ok("result" to obj("id" to comment.id, "oid" to comment.itemId)))
        }
        r.api("social/vote") { c ->
            c.me ?: return@api AccountRoutes.notSignedIn()
            val comment = c.s.comments.firstOrNull { it.id == c.need("oid") } ?: return@api Response.json(fail("No such comment.", 404))
            comment.votes += if (c.req.param("vote") == "down") -1 else 1
            Response.json(ok())
        }
        r.api("social/follow") { c -> follow(c, true) }
        r.api("social/unfollow") { c -> follow(c, false) }
        r.api("social/followers") { c ->
            val target = c.s.account(c.need("serviceUserid")) ?: return@api Response.json(fail("No such user.", 404))
            val all = c.s.followersOf(target.uid)
            val offset = c.req.param("pageKey")?.toIntOrNull() ?: 0
            val page = all.drop(offset).take(PAGE)
            Response.json(ok("items" to page.map(c.views::authorLink), "pageKey" to if (offset + page.size < all.size) "${offset + page.size}" else null))
        }
        r.api("social/block") { c -> block(c, true) }
        r.api("social/unblock") { c -> block(c, false) }
        r.api("social/blocks") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            Response.json(ok("items" to me.blocked.mapNotNull { c.s.accounts[it] }.map(c.views::authorLink)))
        }
        r.api("social/flagItem") { c ->
            c.s.reports.add(Report("flagItem", c.uid, listOf("oid", "section", "url", "type", "commentid", "fuid").associateWith { c.req.param(it) }))
            Response.json(ok())
        }
        r.api("social/unreadCount") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val count = c.s.notifications.count { it.toUid == me.uid && it.date > me.notificationsReadUpTo && it.fromUid !in me.blocked }
            Response.json(ok("unreadCount" to count))
        }
        r.api("social/markRead") { c -> markRead(c) }
        r.api("social/shortenURL") { c ->
            val url = c.need("url")
            c.req.param("oid")?.let { c.s.items[it] }?.let { it.shares++ }
            Response.json(ok("result" to shorten(c, url, null, c.req.param("oid"), "item")))
        }
        r.api("social/lengthenURL") { c ->
            val url = c.need("url")
            val code = url.trimEnd('/').substringAfterLast('/')
            val link = c.s.shortLinks[code] ?: return@api Response.json(fail("Unknown link.", 404))
            Response.json(ok("result" to obj("url" to link.url, "sectionid" to link.sectionId, "oid" to link.itemId, "type" to link.type)))
        }
        r.api("social/compose") { c -> compose(c) }
        r.api("social/reserveURL") { c ->
            c.me ?: return@api AccountRoutes.notSignedIn()
            val url = "${c.req.base}uploads/${c.s.nextId("u")}"
            c.s.reservedUrls.add(url)
            Response.json(ok("result" to url))
        }
        r.api("social/imageURL") { c ->
            c.me ?: return@api AccountRoutes.notSignedIn()
            val reserved = c.req.param("reserved")
            if (reserved != null && reserved !in c.s.reservedUrls) return@api Response.json(fail("That upload URL was not reserved.", 400))
            Response.json(ok("result" to storeUpload(c, c.req.int("width", 0), c.req.int("height", 0), reserved)))
        }
    }

    private const val PAGE = 50

    /** The local news sections nearest to lat/lon; without a position (0, 0) the most followed come first. */
    private fun localSections(c: Call): List<CatalogSection> {
        if (c.req.param("pageKey") != "local") throw BadRequest("unknown list ${c.req.param("pageKey")}")
        val lat = c.req.param("lat")?.toDoubleOrNull() ?: 0.0
        val lon = c.req.param("lon")?.toDoubleOrNull() ?: 0.0
        val local = c.s.sections.values.filter { it.location != null }
        if (lat == 0.0 && lon == 0.0) return local.sortedByDescending { c.views.followerCount(it.id) }
        return local.sortedBy { s -> s.location!!.let { (la, lo) -> (la - lat) * (la - lat) + (lo - lon) * (lo - lon) } }
    }

    /** Keeps the request body as an uploaded image; returns the URL it is served at. */
    fun storeUpload(c: Call, width: Int, height: Int, reserved: String?): String {
        if (c.req.body.isEmpty()) throw BadRequest("empty upload")
        val url = reserved ?: "${c.req.base}uploads/${c.s.nextId("u")}"
        val id = url.substringAfterLast('/')
        val part = c.req.parts.firstOrNull()
        c.s.uploads[id] = Upload(id, part?.contentType ?: c.req.contentType.ifEmpty { "image/jpeg" }, part?.data ?: c.req.body, width, height)
        c.s.reservedUrls.remove(url)
        return url
    }

    fun shorten(c: Call, url: String, sectionId: String?, itemId: String?, type: String): String {
        val existing = c.s.shortLinks.values.firstOrNull { it.url == url && it.sectionId == sectionId && it.itemId == itemId && it.type == type }
        val link = existing ?: ShortLink(c.s.nextId("s"), url, sectionId, itemId, type).also { c.s.shortLinks[it.code] = it }
        return Views.SHORT + link.code
    }

    private fun like(c: Call, like: Boolean): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val id = c.need("oid")
        val item = c.s.items[id] ?: return Response.json(fail("No such item.", 404))
        val likes = c.s.likesOf(id)
        if (like) {
            if (likes.put(me.uid, nowSeconds()) == null) {
                item.authorUid?.let { author -> c.s.notify(author, "like", me.uid) { itemId = id } }
            }
        } else {
            likes.remove(me.uid)
        }
        return Response.json(ok())
    }

    private fun commentaryOf(c: Call, a: Account, type: String, text: String?, date: Long, id: String): MutableMap<String, Any?> = obj(
        "id" to id, "type" to type, "text" to text, "dateCreated" to date, "service" to "flipboard", "userid" to a.uid,
        "authorDisplayName" to a.name, "authorUsername" to a.username, "authorDescription" to a.description,
        "authorImage" to c.views.avatar(a), "sectionLinks" to listOf(c.views.authorLink(a)),
    )

    /** CommentaryResult for activity ids: items (likes, comments, shares), magazines (contributors, metrics), profiles (metrics). */
    fun commentary(c: Call, ids: List<String>): MutableMap<String, Any?> {
        val s = c.s
        val blocked = c.me?.blocked ?: emptySet<String>()
        var topMetrics: Any? = null
        val items = ids.mapNotNull { id ->
            val profile = PROFILE_ACTIVITY.find(id)?.groupValues?.get(1)?.let { s.account(it) } ?: c.views.profileAccount(id)
            val magazine = s.magazineByRemoteId(id)
            val item = s.items[id]
            when {
                item != null -> {
                    val likes = s.likes[id].orEmpty().filterKeys { it !in blocked }
                    val comments = s.comments.filter { it.itemId == id && !it.removed && it.uid !in blocked }
                    val list = likes.mapNotNull { (uid, date) -> s.accounts[uid]?.let { commentaryOf(c, it, "like", null, date, "like-$id-$uid") } } +
                        comments.mapNotNull { cm -> s.accounts[cm.uid]?.let { commentaryOf(c, it, "comment", cm.text, cm.date, cm.id) } }
                    obj("id" to id, "likeCount" to likes.size, "commentCount" to comments.size, "shareCount" to item.shares, "commentary" to list)
                }
                magazine != null -> {
                    val item = magazineCommentary(c, magazine)
                    if (topMetrics == null) topMetrics = item["profileMetrics"]
                    item.apply { put("id", id) }
                }
                profile != null -> {
                    val metrics = FeedRoutes.profileMetrics(c, profile)
                    if (topMetrics == null) topMetrics = metrics
                    obj("id" to id, "profileMetrics" to metrics)
                }
                else -> null
            }
        }
        return ok("items" to items, "profileMetrics" to topMetrics)
    }

    /** The commentary of a magazine: its owner and contributors, with its metrics. */
    fun magazineCommentary(c: Call, magazine: Magazine): MutableMap<String, Any?> {
        val s = c.s
        val people = listOfNotNull(s.accounts[magazine.ownerUid]?.let { commentaryOf(c, it, "owner", null, magazine.created, "owner-${magazine.id}") }) +
            magazine.contributors.mapNotNull { s.account(it) }.map { commentaryOf(c, it, "contributor", null, magazine.created, "contributor-${magazine.id}-${it.uid}") }
        val metrics = listOf(
            FeedRoutes.metric("articles", "Stories", magazine.flips.size),
            FeedRoutes.metric("follower", "Followers", c.views.followerCount(magazine.remoteId)),
            FeedRoutes.metric("contributors", "Contributors", magazine.contributors.size),
        )
        return obj("id" to magazine.remoteId, "commentary" to people, "profileMetrics" to metrics)
    }

    private fun reply(c: Call): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val id = c.need("oid")
        val text = c.need("text")
        val item = c.s.items[id] ?: return Response.json(fail("No such item.", 404))
        val author = item.authorUid
        if (author != null && me.uid in (c.s.accounts[author]?.blocked ?: emptySet<String>())) {
            return Response.json(fail("You cannot comment on this item.", 403))
        }
        val parent = c.req.param("parent")?.takeIf { it.isNotEmpty() }
        val comment = Comment(c.s.nextId("c"), id, me.uid, text, parent, nowSeconds())
        for (raw in c.req.params("link")) {
            val link = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: continue
            val uid = link.str("userid") ?: link.str("username")?.let { c.s.accountByUsername(it)?.uid } ?: continue
            comment.mentions.add(uid)
            c.s.notify(uid, "comment", me.uid) { itemId = id; this.text = text }
        }
        c.s.comments.add(comment)
        if (author != null && author !in comment.mentions) c.s.notify(author, "comment", me.uid) { itemId = id; this.text = text }
        parent?.let { p -> c.s.comments.firstOrNull { it.id == p } }?.takeIf { it.uid != author }?.let { p ->
            c.s.notify(p.uid, "comment", me.uid) { itemId = id; this.text = text }
        }
        return Response.json(ok("result" to obj("id" to comment.id, "oid" to id, "text" to text, "dateCreated" to comment.date)))
    }

    /** The accounts named by serviceUserid (uids, or profile section ids) or username. */
    private fun targets(c: Call): List<Account> =
        c.req.params("serviceUserid").mapNotNull { id -> c.s.account(id) ?: c.views.profileAccount(id) } +
            listOfNotNull(c.req.param("username")?.let { c.s.accountByUsername(it) })

    private fun follow(c: Call, follow: Boolean): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val targets = targets(c)
        if (targets.isEmpty()) return Response.json(fail("No such user.", 404))
        for (t in targets) {
            if (t.uid == me.uid) continue
            if (follow) {
                if (me.uid in t.blocked) return Response.json(fail("You cannot follow ${t.name}.", 403))
                if (me.followingUsers.add(t.uid)) c.s.notify(t.uid, "followYou", me.uid)
            } else {
                me.followingUsers.remove(t.uid)
            }
        }
        return Response.json(ok())
    }

    private fun block(c: Call, block: Boolean): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val targets = targets(c)
        if (targets.isEmpty()) return Response.json(fail("No such user.", 404))
        for (t in targets) {
            if (block) {
                me.blocked.add(t.uid)
                me.followingUsers.remove(t.uid)
                t.followingUsers.remove(me.uid)
            } else {
                me.blocked.remove(t.uid)
            }
        }
        return Response.json(ok())
    }

    private fun markRead(c: Call): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val section = c.req.param("sectionid")
        val ids = c.req.params("oid")
        val unread = c.req.bool("unread")
        if (section == FeedRoutes.NOTIFICATIONS) {
            val newest = c.s.notifications.filter { it.toUid == me.uid && it.id in ids }.maxOfOrNull { it.date }
            if (newest != null && !unread && newest > me.notificationsReadUpTo) me.notificationsReadUpTo = newest
        } else if (unread) {
            me.readItems.removeAll(ids.toSet())
        } else {
            me.readItems.addAll(ids)
        }
        return Response.json(ok())
    }

    /** The item a flip is about: one of ours by its page URL, an uploaded image, or a new item for an outside link. */
    private fun itemForUrl(c: Call, url: String, me: Account): Item {
        val base = c.req.base
        if (url.startsWith("${base}articles/")) {
            c.s.items[java.net.URLDecoder.decode(url.removePrefix("${base}articles/").substringBefore('?'), "UTF-8")]?.let { return it }
        }
        c.s.items.values.firstOrNull { it.externalUrl == url }?.let { return it }
        val upload = if (url.startsWith("${base}uploads/")) c.s.uploads[url.substringAfterLast('/')] else null
        val id = c.s.nextId("i")
        return Item(id, if (upload != null) "image" else "post", "").apply {
            authorUid = me.uid
            authorName = me.name
            if (upload != null) {
                image = url
                imageWidth = upload.width.takeIf { it > 0 } ?: 1024
                imageHeight = upload.height.takeIf { it > 0 } ?: 768
                title = "Photo by ${me.name}"
            } else {
                externalUrl = url
                val parsed = runCatching { java.net.URI(url) }.getOrNull()
                domain = parsed?.host?.removePrefix("www.") ?: "link"
                title = parsed?.path?.trim('/')?.substringAfterLast('/')?.replace('-', ' ')?.ifBlank { null } ?: domain
                image = "link-$id"
            }
            c.s.items[id] = this
        }
    }

    private fun compose(c: Call): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val targets = c.req.params("target").mapNotNull { c.s.magazineByRemoteId(it) }
        if (targets.isEmpty()) return Response.json(fail("Pick a magazine to flip into.", 400))
        val url = c.req.param("url")?.takeIf { it.isNotBlank() }
        val message = c.req.param("message")?.takeIf { it.isNotBlank() }
        if (url == null && message == null) return Response.json(fail("Nothing to flip.", 400))
        val item = if (url != null) itemForUrl(c, url, me) else Item(c.s.nextId("i"), "status", "").also {
            it.text = message ?: ""
            it.authorUid = me.uid
            it.authorName = me.name
            c.s.items[it.id] = it
        }
        for (m in targets) {
            if (m.ownerUid != me.uid && me.uid !in m.contributors) return Response.json(fail("You cannot flip into ${m.title}.", 403))
            if (m.flips.any { it.itemId == item.id }) return Response.json(fail("This story is already in ${m.title}.", 409))
        }
        for (m in targets) {
            m.flips.add(Flip(c.s.nextId("f"), item.id, me.uid, if (url != null) message else null, nowSeconds()))
            c.s.notify(m.ownerUid, "addedPost", me.uid) { itemId = item.id; magazineId = m.id }
        }
        for (raw in c.req.params("link")) {
            val link = runCatching { JsonParser.parseString(raw) as? JsonObject }.getOrNull() ?: continue
            link.str("userid")?.let { uid -> c.s.notify(uid, "comment", me.uid) { itemId = item.id; text = message } }
        }
        return Response.json(ok("result" to item.id))
    }
}
