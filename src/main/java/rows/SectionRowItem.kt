package rows

import flipboard.model.ValidSectionLink

/**
 * sectionLink can be set only here. Reading it before it is set throws.
 */
class SectionRowItem protected constructor() : TvHomeItem(null) {
    lateinit var sectionLink: ValidSectionLink
        private set

    companion object {
        /** The row of one section of the TV home. */
        fun of(link: ValidSectionLink): SectionRowItem = SectionRowItem().apply { sectionLink = link }
    }
}
