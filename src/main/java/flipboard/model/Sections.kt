package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonUtils
import flipboard.service.MagazineVisibility

/**
 * A section as it appears in the user's table of contents (and in board lists): enough to show
 * and reopen it. Boards also carry their [boardId] and [rootTopic].
 */
class TocSection(var remoteid: String = "", var feedType: String? = null) {
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var image: Image? = null
    var imageURL: String? = null
    var boardId: String? = null
    var rootTopic: FeedSectionLink? = null
    var subsections: List<FeedSectionLink> = emptyList()
    var isTodayFeed: Boolean = false
    var version: Int = 0

    @SerializedName("private")
    var _private: Boolean = false
}

/**
 * A section described inside a feed: the data of a "section" item, or one entry of the carousel
 * favorites. [todayFeed] is the id of the section's "today" feed when it has one.
 */
class FeedSection {
    @JvmField val remoteid: String = ""
    val type: String? = null
    val feedType: String? = null
    val title: String? = null
    val description: String? = null
    val service: String? = null
    val socialId: String? = null
    val image: Image? = null
    val imageURL: String? = null
    val tileImage: Image? = null
    val boardId: String? = null
    val todayFeed: String? = null
    val authorDisplayName: String? = null
    val authorUsername: String? = null
    val authorImage: Image? = null
    val verifiedType: String? = null
    val followers: Int? = null
    val dynamicFeed: Boolean = false
    val subsections: List<FeedSectionLink>? = null
    val mastheadLogoLight: Image? = null
    val mastheadLogoDark: Image? = null
    val mastheadAvatarImageLight: Image? = null

    @SerializedName("private")
    val _private: Boolean = false
}

/**
 * A block of a section's sidebar: related magazines, metrics, subsection tabs... [usageType]
 * names what it holds, [renderHints] how it wants to be shown.
 */
class SidebarGroup {
    @JvmField var groupId: String? = null
    @JvmField var title: String? = null
    @JvmField var usageType: String? = null
    @JvmField var items: List<FeedItem>? = null
    @JvmField var metrics: List<Metric>? = null
    @JvmField var renderHints: List<RenderHints> = emptyList()

    fun isMagazineUsageType(): Boolean = usageType == USAGE_TYPE_MAGAZINES

    class RenderHints {
        var type: String? = null
        var style: String? = null
        var pageIndex: Int = -1
    }

    companion object {
        const val USAGE_TYPE_MAGAZINES = "magazines"
    }
}

/** A topic offered for following, with its follower count and subtopics. */
open class TopicInfo {
    var remoteid: String = ""
    var title: String? = null
    var feedType: String? = null
    var customizationType: String? = null
    var followers: Int = 0
    var subsections: List<TopicInfo>? = null
}

/** A magazine of the user (or one they contribute to), as the flip picker lists it. */
class Magazine {
    @JvmField var remoteid: String = ""
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var service: String? = null
    @JvmField var feedType: String? = null
    @JvmField var image: Image? = null
    @JvmField var magazineTarget: String? = null
    @JvmField var magazineCategory: String? = null
    @JvmField var magazineVisibility: MagazineVisibility = MagazineVisibility.publicMagazine
    @JvmField var magazineIsDefault: Boolean = false
    @JvmField var link: String? = null
    @JvmField var imageURL: String? = null
    @JvmField var author: FeedSectionLink? = null

    /** A placeholder shown before the magazine exists on the server; picking it creates the magazine. */
    @Transient
    @JvmField var isDummyMagazine: Boolean = false

    val isMagazineVisible: Boolean
        get() = magazineVisibility != MagazineVisibility.privateMagazine
}

/**
 * A mention in a comment or flip text: who is mentioned and where. Sent to the server as one form
 * field holding this object's JSON, so [toString] gives the JSON.
 */
class MentionLink(
    var type: String? = "user",
    var userid: String? = null,
    var username: String? = null,
    var referringText: String? = null,
    var referringTextLoc: List<Int>? = null,
) {
    override fun toString(): String = JsonUtils.toJson(this)
}

/** An invitation to contribute to a magazine. */
class Invite {
    var title: String? = null
    var authorDisplayName: String? = null
    var magazineTarget: String? = null
    var inviteToken: String? = null
}

/** A section the first-launch config adds for new users: a section link in that role. */
typealias FirstRunSection = FeedSectionLink

/** A section entry of the content guide (explore) drawer. */
open class ContentDrawerListItemSection : ContentDrawerListItem() {
    var remoteid: Any? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var feedType: String? = null
    var imageURL: String? = null
    var sectionTitle: String? = null

    @SerializedName("private")
    var _private: Boolean = false

    override val itemType: Int get() = TYPE_SECTION
}
