/*
 * Shows up to three section links as image-and-title tiles in one TV home row. Tiles, image views
 * and title views are kept in three parallel lists indexed 0 to 2, so one index picks matching
 * views. The click listeners are set up once and read sectionLinks only when clicked, so they
 * follow whichever item bind set last. bind must run before any click.
 */
package rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.ValidSectionLink
import flipboard.util.ImageManager as ImageLoader

class SectionGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeAdapter.EventHandler) :
    TvHomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_home_section_grid_row, parent, false)) {

    private lateinit var sectionLinks: List<ValidSectionLink>
    private val tiles: List<View> = listOf(
        itemView.findViewById(R.id.tv_home_section_grid_row_tile_1),
        itemView.findViewById(R.id.tv_home_section_grid_row_tile_2),
        itemView.findViewById(R.id.tv_home_section_grid_row_tile_3)
    )
    private val tileImageViews: List<FLMediaView> = listOf(
        itemView.findViewById(R.id.tv_home_section_grid_row_image_1),
        itemView.findViewById(R.id.tv_home_section_grid_row_image_2),
        itemView.findViewById(R.id.tv_home_section_grid_row_image_3)
    )
    private val tileTitleViews: List<TextView> = listOf(
        itemView.findViewById(R.id.tv_home_section_grid_row_title_1),
        itemView.findViewById(R.id.tv_home_section_grid_row_title_2),
        itemView.findViewById(R.id.tv_home_section_grid_row_title_3)
    )

    init {
        tiles.forEachIndexed { index, tile ->
            tile.setOnClickListener {
                // A link list shorter than three makes getOrNull return null here, so that tile's
                // click does nothing.
                sectionLinks.getOrNull(index)?.let { eventHandler.onSectionLinkClicked(it) }
            }
        }
    }

    override fun bind(item: TvHomeItem) {
        sectionLinks = (item as SectionGridRowItem).sectionLinks
        // With one link, tile 0 shows it and tiles 1 and 2 are set to GONE. Unlike the publisher
        // grid's INVISIBLE tiles, these give up their space in the row.
        for (index in 0 until 3) {
            val link = sectionLinks.getOrNull(index)
            if (link != null) {
                tiles[index].visibility = View.VISIBLE
                ImageLoader.with(itemView.context).load(link.image).into(tileImageViews[index])
                tileTitleViews[index].text = link.title
            } else {
                tiles[index].visibility = View.GONE
            }
        }
    }

    companion object
}
