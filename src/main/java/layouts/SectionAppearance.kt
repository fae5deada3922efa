package layouts

/** How a section's cover header is drawn. */
object SectionAppearance {
    enum class Style { LIGHT, DARK }
}
