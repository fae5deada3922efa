/*
 * Storyboard magazine page. bindItem hands the item to the PaginatedMagazineTile base through
 * setItem, then loads the cover and wires the tap. getItem can only be called after bindItem,
 * because feedItem is lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A magazine page of a storyboard: the magazine's cover with its title and author, its
 * description and a follow button; a tap opens the magazine.
 */
class MagazineTileItemView(context: Context, attrs: AttributeSet?) : PaginatedMagazineTile(context, attrs), ItemView {
    private lateinit var feedItem: FeedItem

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem) {
        feedItem = item
        setItem(item)
        // The magazine section's tile image is preferred over the item's own image. With neither,
        // the cover view is left as it was.
        val image = item.section?.tileImage ?: item.availableImage
        val cover = findViewById<FLMediaView>(R.id.magazine_tile_image)
        if (image != null) ImageManager.createRequestBuilder(context).image(image).intoMedia(cover)
        setOnClickListener {
            // An item without a valid section link makes the tap do nothing. The section the tile
            // was bound with goes to the launcher.
            item.toValidSectionLink()?.let { link -> SectionLauncher.fromValidLink(link, null, section).startSection(context, "storyboard") }
        }
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun setActionListener(action: Int, onClickListener: OnClickListener) {}

    override fun setOffset(offset: Int): Boolean = false

    override fun isDismissable(): Boolean = false
}
