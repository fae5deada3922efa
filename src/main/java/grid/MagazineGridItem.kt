package grid

import flipboard.model.TocSection

/** A tile of the profile's magazine grid: one of the user's magazines, or a smart magazine (board). */
sealed class MagazineGridItem {
    abstract val title: String?

    class Magazine(val magazine: flipboard.model.Magazine, val isContribution: Boolean) : MagazineGridItem() {
        override val title: String? get() = magazine.title
    }

    class SmartMagazine(val section: TocSection) : MagazineGridItem() {
        override val title: String? get() = section.title
    }
}
