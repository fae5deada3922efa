package rows

import flipboard.tv.TvHomeData

/** One row of the TV home; a null [viewType] is a single-section row. */
abstract class TvHomeItem(val viewType: TvHomeData.Item.ViewType?)

/** Up to four publishers side by side. */
class PublisherGridRowItem(val sectionLinks: List<flipboard.model.ValidSectionLink>) :
    TvHomeItem(TvHomeData.Item.ViewType.PUBLISHER_GRID_ROW)
