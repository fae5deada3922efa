/*
 * Shows up to four section links as image-and-title tiles in one TV home row. The constructor
 * inflates the row and looks up the four tiles with their image and title views. It gives each
 * tile a click listener that reads sectionLinks only when clicked. Because bind replaces that
 * list, clicks report the links of the most recently bound item, and bind must run before any tile
 * click because sectionLinks is lateinit.
 */
package rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.ValidSectionLink
import flipboard.util.ImageManager as ImageLoader

class PublisherGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeAdapter.EventHandler) :
    TvHomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_home_publisher_grid_row, parent, false)) {

    private lateinit var sectionLinks: List<ValidSectionLink>
    private val tiles: List<View> = listOf(
        itemView.findViewById(R.id.tv_home_publisher_grid_row_tile_1),
        itemView.findViewById(R.id.tv_home_publisher_grid_row_tile_2),
        itemView.findViewById(R.id.tv_home_publisher_grid_row_tile_3),
        itemView.findViewById(R.id.tv_home_publisher_grid_row_tile_4)
    )
    private val tileImageViews = tiles.map { it.findViewById<ImageView>(R.id.tv_home_publisher_grid_row_tile_image) }
    private val tileTitleViews = tiles.map { it.findViewById<TextView>(R.id.tv_home_publisher_grid_row_tile_title) }

    init {
        tiles.forEachIndexed { index, tile ->
            tile.setOnClickListener {
                // getOrNull returns null for a tile whose index has no link in the current list,
                // so the click does nothing.
                sectionLinks.getOrNull(index)?.let { eventHandler.onSectionLinkClicked(it) }
            }
        }
    }

    override fun bind(item: TvHomeItem) {
        sectionLinks = (item as PublisherGridRowItem).sectionLinks
        // Links after the fourth are ignored. With two links, tiles 0 and 1 show them and tiles 2
        // and 3 are hidden.
        for (index in 0 until 4) {
            val link = sectionLinks.getOrNull(index)
            if (link != null) {
                tiles[index].visibility = View.VISIBLE
                ImageLoader.with(itemView.context).load(link.image).intoImageView(tileImageViews[index])
                tileTitleViews[index].text = link.title
            } else {
                // Tiles without a link keep their space in the row
                tiles[index].visibility = View.INVISIBLE
            }
        }
    }

    companion object
}
