/*
 * A replacement for the app's API server, for tests and local runs: the server's state, all in
 * memory. Seeded from a JSON data file (stubs/server/resources/flapserver/seed.json by default) and
 * changed only by the requests the app makes and by the calls a test makes through [FlapServer].
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.atomic.AtomicLong

class Account(
    val uid: String,
    var email: String,
    var username: String,
    var password: String?,
    var name: String,
) {
    var description: String = ""
    /** An image key served by the server (img/<key>.png) or an uploaded image's full URL. */
    var image: String? = null
    var privateProfile = false
    var confirmedEmail = false
    var created: Long = nowSeconds()
    var deactivated = false
    /** Outside sign-in accounts linked to this one: service to the provider's subject. */
    val ssoLinks = LinkedHashMap<String, String>()
    val followingUsers = LinkedHashSet<String>()
    val blocked = LinkedHashSet<String>()
    val notificationTokens = LinkedHashSet<String>()
    val readItems = LinkedHashSet<String>()
    val negativePreferences = ArrayList<Map<String, Any?>>()
    /** The synced user state (muted authors and domains) and its revision. */
    var stateRevision = 1
    var stateData: JsonObject = JsonObject().apply {
        add("mutedAuthors", JsonArray())
        add("mutedSourceDomains", JsonArray())
    }
    /** Newest notification time (seconds) the user has read. */
    var notificationsReadUpTo: Long = 0
    var signedIn = false

    val profileSectionId: String get() = "flipboard/user%2F$uid"
}

/** A section of the catalogue: a topic, or another feed the server composes (publisher, editorial feed). */
class CatalogSection(
    val id: String,
    val feedType: String,
    var title: String,
) {
    var description: String = ""
    var image: String? = null
    var service: String = "flipboard"
    var subsections: List<String> = emptyList()
    /** Followers the seed gives the section besides those counted from the state. */
    var baseFollowers: Int = 0
    var recommended = false
    var editorial = false
    var dynamicFeed = false
    var customizationType: String? = null
    var keywords: List<String> = emptyList()
    /** The GAM ad unit that fills the ad slots of this section's feed, if any. */
    var adUnit: String? = null
    /** Latitude and longitude of a local news section. */
    var location: Pair<Double, Double>? = null
}

class Item(
    val id: String,
    var type: String,
    var title: String,
) {
    var excerpt: String = ""
    var text: String = ""
    var image: String? = null
    var imageWidth = 1280
    var imageHeight = 720
    var authorUid: String? = null
    var authorName: String? = null
    var publisher: String? = null
    var domain: String = "news.example"
    /** A link outside this server, for items flipped from a URL. */
    var externalUrl: String? = null
    var videoUrl: String? = null
    /** A short clip the app plays on a loop in the item's card, in place of its picture. */
    var loopVideoUrl: String? = null
    var duration: Long = 0
    var topics: List<String> = emptyList()
    var dateCreated: Long = nowSeconds()
    var shares = 0
    var nsfw = false
    var paywall = false
    /** Texts and pictures laid over the item's image, each with the link it opens. */
    var overlays: List<Overlay> = emptyList()
    /** Ids of the items shown with this one as similar stories. */
    var similar: List<String> = emptyList()
}

class Overlay(val text: String?, val image: String?, val link: String?) {
    /** The page of a many-page image it lies on; -1 for an image shown on one page. */
    var page = -1
    var verticalAlignment: String? = null
    var horizontalAlignment: String? = null
}

/** A titled group of items or section links that a section's feed shows together. */
class Franchise(val id: String, val sectionId: String, var title: String) {
    var text: String? = null
    /** Item ids, or ids of the sections it links to. */
    var members: List<String> = emptyList()
    var numbered = false
    /** The section its "see more" link opens, if any. */
    var moreSectionId: String? = null
}

class Flip(val id: String, val itemId: String, val byUid: String, val caption: String?, val date: Long)

class Magazine(
    val id: String,
    var ownerUid: String,
    var title: String,
) {
    var description: String = ""
    var visibility: String = "public"
    var isDefault = false
    var community = false
    var category: String? = null
    var contributorsCanInviteOthers = false
    var created: Long = nowSeconds()
    var rootTopic: String? = null
    val contributors = LinkedHashSet<String>()
    val members = LinkedHashSet<String>()
    /** Open invites by token: who invited. */
    val invites = LinkedHashMap<String, String>()
    val flips = ArrayList<Flip>()

    val remoteId: String get() = "flipboard/magazine%2F$id"
    val isPrivate: Boolean get() = visibility == "private"
}

class Board(
    val id: String,
    val ownerUid: String,
    var title: String,
) {
    var description: String = ""
    var rootTopic: String? = null
    val sections = ArrayList<String>()
    val exclusions = ArrayList<String>()
    val magazines = ArrayList<String>()
    var ranking: String? = null
    var version = 1

    val remoteId: String get() = "flipboard/board%2F$id"
    val feedType: String get() = if (rootTopic != null) "topic" else "board"
}

/** Home carousel favorites of a user (or of a signed-out device), with the version the app caches them by. */
class Favorites {
    var version = 1
    val sections = ArrayList<String>()
    val optOuts = ArrayList<String>()
    /** Title and image sent with a favorite the server had not known. */
    val described = LinkedHashMap<String, Pair<String?, String?>>()
}

class Comment(val id: String, val itemId: String, val uid: String, val text: String, val parent: String?, val date: Long) {
    var removed = false
    var votes = 0
    val mentions = ArrayList<String>()
}

class Notification(
    val id: String,
    val toUid: String,
    val type: String,
    val fromUid: String,
    val date: Long,
) {
    var itemId: String? = null
    var magazineId: String? = null
    var text: String? = null
}

class Ticket(val key: String, val fields: JsonObject, val created: Long) {
    val attachments = ArrayList<Attachment>()

    class Attachment(val id: String, val fileName: String, val contentType: String?, val data: ByteArray)
}

class Upload(val id: String, val contentType: String, val data: ByteArray, val width: Int, val height: Int)

class ShortLink(val code: String, val url: String, val sectionId: String?, val itemId: String?, val type: String)

class SsoIdentity(val service: String, val token: String, val subject: String, val email: String?, val name: String?)

/** What the app reported (flags, ad reports, ad events), as given. */
class Report(val kind: String, val uid: String, val params: Map<String, String?>, val date: Long = nowSeconds())

/** An e-mail the server sent (login links, invites, confirmations); tests read them instead of a mailbox. */
class Mail(val to: String, val subject: String, val body: String, val link: String?)

class State {
    private val counter = AtomicLong(1000)

    val accounts = LinkedHashMap<String, Account>()
    val sections = LinkedHashMap<String, CatalogSection>()
    val items = LinkedHashMap<String, Item>()
    val magazines = LinkedHashMap<String, Magazine>()
    val boards = LinkedHashMap<String, Board>()
    val franchises = ArrayList<Franchise>()
    /** By owner key: a uid, or "device:<udid>" for a signed-out device. */
    val favorites = LinkedHashMap<String, Favorites>()
    val likes = LinkedHashMap<String, LinkedHashMap<String, Long>>()
    val comments = ArrayList<Comment>()
    val notifications = ArrayList<Notification>()
    val tickets = ArrayList<Ticket>()
    val uploads = LinkedHashMap<String, Upload>()
    val reservedUrls = LinkedHashSet<String>()
    val shortLinks = LinkedHashMap<String, ShortLink>()
    val ssoIdentities = ArrayList<SsoIdentity>()
    val reports = ArrayList<Report>()
    val mails = ArrayList<Mail>()
    val magicTokens = LinkedHashMap<String, String>()
    val authorizedTokens = ArrayList<Pair<String, String>>()
    /** Usage events received, each as the app sent it. */
    val usageEvents = ArrayList<JsonObject>()
    val staticFiles = LinkedHashMap<String, String>()
    /** Web pages (terms, privacy, help) by name, served under pages/<name>. */
    val pages = LinkedHashMap<String, String>()
    val userComms = ArrayList<JsonObject>()
    val contentGuide = ArrayList<JsonObject>()
    val editions = ArrayList<JsonObject>()
    val ads = ArrayList<JsonObject>()
    var minItemsBetweenAds = 0
    val jiraUsers = ArrayList<JsonObject>()
    val storyboards = ArrayList<JsonObject>()

    fun nextId(prefix: String): String = prefix + counter.incrementAndGet()

    fun account(uid: String?): Account? = uid?.let { accounts[it] }?.takeIf { !it.deactivated }

    fun accountByLogin(login: String): Account? {
        val key = login.trim().lowercase()
        return accounts.values.firstOrNull { !it.deactivated && (it.email.lowercase() == key || it.username.lowercase() == key) }
    }

    fun accountByUsername(username: String): Account? =
        accounts.values.firstOrNull { !it.deactivated && it.username.equals(username, ignoreCase = true) }

    fun favoritesOf(owner: String): Favorites = favorites.getOrPut(owner) { Favorites() }

    fun likesOf(itemId: String): LinkedHashMap<String, Long> = likes.getOrPut(itemId) { LinkedHashMap() }

    fun magazinesOwnedBy(uid: String): List<Magazine> = magazines.values.filter { it.ownerUid == uid && !it.community }

    fun magazinesContributedBy(uid: String): List<Magazine> = magazines.values.filter { uid in it.contributors && it.ownerUid != uid }

    fun magazineByRemoteId(id: String?): Magazine? {
        if (id == null) return null
        val key = id.removePrefix("auth/").removePrefix("flipboard/magazine%2F").removePrefix("flipboard/magazine/").removePrefix("magazine/")
        return magazines[key]
    }

    fun boardById(id: String?): Board? {
        if (id == null) return null
        return boards[id] ?: boards[id.removePrefix("flipboard/board%2F")] ?: boards.values.firstOrNull { it.remoteId == id }
    }

    fun followersOf(uid: String): List<Account> = accounts.values.filter { !it.deactivated && uid in it.followingUsers }

    fun notify(toUid: String, type: String, fromUid: String, build: Notification.() -> Unit = {}) {
        if (toUid == fromUid || accounts[toUid]?.blocked?.contains(fromUid) == true) return
        notifications.add(Notification(nextId("n"), toUid, type, fromUid, nowSeconds()).apply(build))
    }

    companion object {
        const val DEFAULT_SEED = "flapserver/seed.json"

        /** The state described by the seed file [resource] on the class path. */
        fun fromResource(resource: String = DEFAULT_SEED): State {
            val stream = State::class.java.classLoader.getResourceAsStream(resource)
                ?: throw IllegalArgumentException("no seed file $resource on the class path")
            return fromJson(stream.use { String(it.readBytes(), Charsets.UTF_8) })
        }

        fun fromJson(text: String): State = Seed.load(JsonParser.parseString(text).asJsonObject)
    }
}

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

internal fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.strings(name: String): List<String> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString } ?: emptyList()

internal fun JsonObject.objects(name: String): List<JsonObject> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject } ?: emptyList()

internal fun JsonObject.long(name: String, default: Long): Long = get(name)?.takeIf { it.isJsonPrimitive }?.asLong ?: default

internal fun JsonObject.int(name: String, default: Int): Int = get(name)?.takeIf { it.isJsonPrimitive }?.asInt ?: default

internal fun JsonObject.bool(name: String): Boolean = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
