package app.feed.ui

/**
 * Brand-safety targeting keys of a piece of content.
 */
data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val isFirstUrlClean: Boolean?
) {
    companion object {
        /**
         * Regular expression to match on whitespace.
         */
        val whitespacePattern = Regex("\\s+")

        /**
         * Regular expression to match leading and trailing non-word characters and a trailing possessive "'s".
         */
        val trimPattern = Regex("^[^\\w]+|[^\\w]+$|['\u2019]+s$")
    }
}
