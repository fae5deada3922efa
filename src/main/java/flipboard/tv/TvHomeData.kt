package flipboard.tv

import flipboard.model.FeedSectionLink

/**
 * The TV home page as the server describes it in the static file `tvHome.json`: rows of
 * publishers and sections, top to bottom.
 */
class TvHomeData {
    var items: List<Item>? = null

    /** One row: its kind ([type], see [ViewType.key]) and the section links it shows. */
    class Item {
        var type: String? = null
        var sectionLinks: List<FeedSectionLink>? = null

        val viewType: ViewType?
            get() = ViewType.values().firstOrNull { it.key == type }

        enum class ViewType(val key: String) {
            SECTION_ROW("section_row"),
            SECTION_GRID_ROW("section_grid_row"),
            PUBLISHER_GRID_ROW("publisher_grid_row"),
        }
    }

    companion object {
        const val REMOTE_FILE = "tvHome.json"
    }
}
