package flipboard.model

import java.util.regex.Pattern

/**
 * The content an advertiser does not want to appear next to: unsafe keywords per language (such
 * as "en" or "fr") and blocked source domains. Fetched from the ad's brand-safety URL.
 */
class BrandSafetyKeys {
    private val keywords: Map<String, List<String>>? = null
    private val domains: List<String>? = null

    @Transient
    private var patterns: MutableMap<String, Pattern?>? = null

    /**
     * One case-insensitive pattern matching any keyword of [language] as a whole word (quoted, so
     * keywords are literal text); null when the language has no keywords.
     */
    @Synchronized
    fun getRegexForLanguage(language: String): Pattern? {
        val cache = patterns ?: HashMap<String, Pattern?>().also { patterns = it }
        return cache.getOrPut(language) {
            keywords?.get(language)
                ?.filter { it.isNotBlank() }
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString("|", prefix = "\\b(?:", postfix = ")\\b") { Pattern.quote(it.trim()) }
                ?.let { Pattern.compile(it, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE) }
        }
    }

    fun getDomains(): List<String> = domains.orEmpty()
}
