package flipboard.model

/**
 * A checked link to a section: [remoteId] is always known. [referringText] is the text in the
 * item that names this section, found at the offsets in [referringTextLoc].
 */
class ValidSectionLink(
    val remoteId: String,
    val type: String? = null,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
    val verifiedType: String? = null,
    val boardId: String? = null,
) {
    override fun equals(other: Any?): Boolean = other is ValidSectionLink && remoteId == other.remoteId

    override fun hashCode(): Int = remoteId.hashCode()

    override fun toString(): String = "ValidSectionLink(remoteId=$remoteId, type=$type, title=$title)"
}

/** Null when the link carries no section id. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        id, type, feedType, title.takeIf { it.isNotEmpty() }, description, image?.toValidImage(), service, _private,
        authorDisplayName, authorUsername, referringText, referringTextLoc, verifiedType, boardId
    )
}

@JvmName("convertToValidSectionLink")
fun toValidSectionLink(link: FeedSectionLink): ValidSectionLink? = link.toValidSectionLink()
