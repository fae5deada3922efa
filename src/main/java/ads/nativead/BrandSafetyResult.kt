package ads.nativead

/** Outcome of checking one text of an item against the brand-safety keywords. */
sealed class BrandSafetyResult

class Safe : BrandSafetyResult()

/** [keyword] is the first unsafe word found in the text. */
class Unsafe(val keyword: String) : BrandSafetyResult()
