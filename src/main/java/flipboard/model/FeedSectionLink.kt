package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * A link from an item to a section as the server sends it: an author, a topic, a magazine or a
 * text link. [referringText] is the text that names the section, found in the item's text at the
 * offsets in [referringTextLoc].
 */
class FeedSectionLink {
    @JvmField var remoteid: String? = null
    @JvmField var type: String? = null
    @JvmField var feedType: String? = null
    @JvmField var title: String = ""
    @JvmField var description: String? = null
    @JvmField var service: String? = null
    @JvmField var image: Image? = null
    @JvmField var imageURL: String? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorImage: Image? = null
    @JvmField var userID: String? = null
    val userid: String? get() = userID
    @JvmField var username: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var boardId: String? = null
    @JvmField var referringText: String? = null
    @JvmField var referringTextLoc: List<Int>? = null

    @SerializedName("private")
    @JvmField var _private: Boolean = false

    override fun equals(other: Any?): Boolean = other is FeedSectionLink && remoteid != null && remoteid == other.remoteid

    override fun hashCode(): Int = remoteid?.hashCode() ?: 0

    companion object {
        const val TYPE_AUTHOR = "author"
    }
}
