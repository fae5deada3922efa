/*
 * Builds Flipboard section links and remote-id paths for a user or author profile, preferring the
 * username path over the numeric user id.
 */
package ads.nativead

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage

/** Builders for author/user section links. */
object AuthorLinks {

    /**
     * With username "abc" the path is "flipboard/username%2Fabc"; without a username the user id
     * fills the same form userPath builds.
     */
    private fun FeedItem.authorPath(): String = if (authorUsername != null) {
        "flipboard/username%2F$authorUsername"
    } else {
        "flipboard/user%2F$userid"
    }

    fun buildAuthorSectionLink(item: FeedItem): ValidSectionLink =
        ValidSectionLink(
            item.authorPath(), "author", item.feedType, item.title, item.description,
            item.authorImage?.toValidImage(), item.service, item._private, item.authorDisplayName
        )

    fun userPath(userId: String): String = "flipboard/user%2F$userId"
}
