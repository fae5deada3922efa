package app.feed.ui

import androidx.annotation.StringRes
import flipboard.service.Section

/** A row of the home edit list: a header, or a section that is on home ([isFavorite]) or hidden. */
sealed class ReorderItem {
    class Header(@StringRes val titleRes: Int) : ReorderItem()

    class SectionItem(val section: Section, val isFavorite: Boolean) : ReorderItem()
}
