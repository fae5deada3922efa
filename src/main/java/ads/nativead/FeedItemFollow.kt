/*
 * Predicates over an item's "item_why" and "franchise_source" usage entries; each returns false
 * when that usage map is null.
 */
package ads.nativead

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

fun FeedItem.isPersonFollowOrLike(): Boolean {
    val itemWhy = additionalUsage?.get("item_why")
    return (itemWhy == "person_follow") || (itemWhy == "person_follow_like")
}

fun FeedItem.isPersonFollow(): Boolean {
    return additionalUsage?.get("item_why") == "person_follow"
}

fun FeedItem.isPersonFollowLike(): Boolean {
    return additionalUsage?.get("item_why") == "person_follow_like"
}

/**
 * True only when item_why contains "follow" in any case, such as "person_follow_like", and
 * franchise_source is a string that matches none of the signed-in user's section ids under
 * Section.sameId.
 */
fun FeedItem.isMissingFranchiseSection(): Boolean {
    val itemWhy = additionalUsage?.get("item_why")
    val franchiseSource = additionalUsage?.get("franchise_source")
    if (itemWhy is String && itemWhy.contains("follow", true) && franchiseSource is String) {
        return FlipboardManager.instance.user.sections.find {
            Section.sameId(it.sectionId, franchiseSource)
        } == null
    }
    return false
}
