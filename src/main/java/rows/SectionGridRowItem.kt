/*
 * Row item holding the section links shown in a section grid row.
 */
package rows

import flipboard.model.ValidSectionLink
import flipboard.tv.TvHomeData

class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) :
    TvHomeItem(TvHomeData.Item.ViewType.SECTION_GRID_ROW)
