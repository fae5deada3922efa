package flipboard.model.flapresponse

import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.TopicInfo

/** The plain success-or-error answer of account and magazine calls. */
open class FlipboardBaseResponse {
    var success: Boolean = false
    var errormessage: String? = null
    var displaymessage: String? = null
    var errorcode: Int = 0
}

/** Whether an e-mail can sign up; error code 3109 means an account already uses it. */
class CheckEmailResponse : FlipboardBaseResponse() {
    var valid: Boolean = false
}

class CheckUsernameResponse : FlipboardBaseResponse() {
    var available: Boolean = false
}

/** Accepting an invite to contribute: the magazine's section, [created] when newly added for the user. */
class AcceptInviteResponse : FlipboardBaseResponse() {
    var created: Boolean = false
    var results: List<TocSection>? = null
}

/** The user's home carousel favorites at [version], and the sections they opted out of. */
open class FavoritesResponse : FlipboardBaseResponse() {
    var version: Int = 0
    var results: List<FeedSection> = emptyList()
    var optOut: OptOut = OptOut()

    class OptOut {
        var feedSections: List<FeedSection> = emptyList()
    }
}

/** Adding favorites; on failure [favorites] still carries the server's list. */
class AddFavoritesResponse : FlipboardBaseResponse() {
    var maxReached: Boolean = false
    var favorites: FavoritesResponse? = null
}

/** Topics suggested for the home carousel: personal picks and editorial ones. */
class RecommendedBoards : FlipboardBaseResponse() {
    var recommendedResults: List<TopicInfo> = emptyList()
    var editorialResults: List<TopicInfo> = emptyList()
}

class ShortenURLResponse : FlipboardBaseResponse() {
    var result: String? = null
}

/** A shared section: its short link [result] and its web page [permalink]. */
class ShortenSectionResponse : FlipboardBaseResponse() {
    var result: String = ""
    var permalink: String = ""
}

/** Two short links made for one URL: one to post on Twitter, one for the section share. */
class ShortenURLMultipleLinkResponse(val twitterLink: String?, val sectionShareLink: String?)

class BlockedUsersResponse : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
}

/** People of a magazine or community group, one page at a time. */
class ContributorsResponse : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}

/** The subsections guide of a section. */
class ContentGuideResponse : FlipboardBaseResponse() {
    var sections: List<FeedSectionLink>? = null
}

/** A board after its topics were customized. */
class CustomizeBoardResponse : FlipboardBaseResponse() {
    var results: List<TocSection>? = null
}

/** Local lists near a location. */
class NearbyLocationResponse : FlipboardBaseResponse() {
    var items: List<FeedItem>? = null
}

/** Results of a search restricted to one kind of section. */
class SectionSearchResponse {
    var type: String? = null
    var categoryTitle: String? = null
    var searchResultItems: List<SearchResultItem>? = null
    var moreResult: String? = null
}

class UnreadNotificationsResponse : FlipboardBaseResponse() {
    var unreadCount: Int = 0
}

/** Where to upload an ad report's screenshot and data. */
class AdReportResponse : FlipboardBaseResponse() {
    var signedUrl: String? = null
}
