/*
 * Binds a single franchise gateway tile. When the card's gateway is a section link, bind loads the
 * tile image and sets a click that opens the item. It then sets the type label, title, description
 * and author row by feed type. Nothing is changed when the gateway is not a section link, and only
 * the image and header are set when the feed type is null.
 */
package app.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import ads.nativead.ActionHandler
import ads.nativead.formatHeadline
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.ImageManager.createRequestBuilder
import utils.StringUtils
import extensions.setTextOrGone as setTextOrHide

class GatewayItemViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
        SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gateway_item_single, parent, false)) {

    private val tileImage = itemView.findViewById<FLMediaView>(R.id.single_gateway_item_tile_image)
    private val typeIndicator = itemView.findViewById<ImageView>(R.id.franchise_carousel_item_type_indicator_image)
    private val headerView = itemView.findViewById<TextView>(R.id.single_gateway_item_header)
    private val typeLabel = itemView.findViewById<TextView>(R.id.franchise_carousel_item_type)
    private val titleView = itemView.findViewById<TextView>(R.id.single_gateway_item_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.single_gateway_item_description)
    private val authorContainer = itemView.findViewById<LinearLayout>(R.id.single_gateway_author_detail_container)
    private val authorAvatar = itemView.findViewById<FLMediaView>(R.id.franchise_carousel_item_author_avatar)
    private val authorByline = itemView.findViewById<TextView>(R.id.franchise_carousel_item_author_byline)

    /**
     * Opens the gateway item with the whole card view, not the tapped view, and the label
     * "layout".
     */
    private fun onTileClicked(item: ValidItem<FeedItem>, view: View) {
        actionHandler.openItem(item, itemView, "layout")
    }

    /**
     * Shows and loads the avatar as a bitmap only when an image exists; otherwise the avatar is
     * hidden.
     */
    private fun loadAuthorAvatar(image: ValidImage?, context: Context) {
        if (image != null) {
            authorAvatar.visibility = View.VISIBLE
            createRequestBuilder(context).asBitmap().load(image).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    private fun applyTileRatio(feedType: String?) {
        // A null feed type leaves whatever ratio the layout params already hold.
        if (feedType != null) {
            val params = tileImage.layoutParams as ConstraintLayout.LayoutParams
            // "topic" or "profile" gives a square tile; any other type, such as "magazine", gives
            // 4:5 width to height.
            params.dimensionRatio = when (feedType) {
                "topic",
                "profile" -> "1:1"

                else -> "4:5"
            }
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val item = packageItem as FranchiseCard
        val gatewayItem = item.gateway
        if (gatewayItem is SectionLinkItem<*>) {
            val context = itemView.context
            createRequestBuilder(context).load(gatewayItem.image).into(tileImage)
            tileImage.setOnClickListener { onTileClicked(gatewayItem, it) }
            headerView.setTextOrHide(item.title)

            // The legacy item's description becomes the byline for profiles and the description
            // text for magazines, bundles and unknown types.
            val legacyItem = gatewayItem.legacyItem
            val description = legacyItem.description
            val authorImage = gatewayItem.authorImage
            val feedType = gatewayItem.feedType
            applyTileRatio(feedType)

            if (feedType != null) {
                when (feedType) {
                    "profile" -> {
                        // Profiles put the description in the author byline and hide the separate
                        // description view.
                        typeIndicator.visibility = View.GONE
                        descriptionView.visibility = View.GONE
                        titleView.setTextOrHide(gatewayItem.title)
                        typeLabel.setTextOrHide(context.getText(R.string.profile_tile))
                        loadAuthorAvatar(authorImage, context)
                        authorContainer.visibility = View.VISIBLE
                        authorByline.setTextOrHide(description)
                    }

                    "topic" -> {
                        typeIndicator.visibility = View.GONE
                        authorContainer.visibility = View.GONE
                        descriptionView.visibility = View.GONE
                        // The topic title goes through formatHeadline and is assigned directly
                        // instead of through setTextOrHide.
                        titleView.text = gatewayItem.title.formatHeadline()
                        typeLabel.setTextOrHide(context.getString(R.string.topic_tile))
                    }

                    "magazine" -> {
                        typeIndicator.visibility = View.VISIBLE
                        titleView.setTextOrHide(gatewayItem.title)
                        typeLabel.setTextOrHide(context.getString(R.string.magazine_tile))
                        descriptionView.setTextOrHide(description)
                        loadAuthorAvatar(authorImage, context)
                        val authorDisplayname = gatewayItem.authorDisplayName
                        // With a display name, the byline uses the by_author format string.
                        // Without one, the whole author row is hidden, including the avatar just
                        // loaded.
                        if (authorDisplayname != null) {
                            authorContainer.visibility = View.VISIBLE
                            authorByline.setTextOrHide(StringUtils.format(itemView.context.getString(R.string.by_author), authorDisplayname))
                        } else {
                            authorContainer.visibility = View.GONE
                        }
                    }

                    "bundle" -> {
                        // Same as the magazine branch except for the type label.
                        typeIndicator.visibility = View.VISIBLE
                        titleView.setTextOrHide(gatewayItem.title)
                        typeLabel.setTextOrHide(context.getText(R.string.bundle_tile))
                        descriptionView.setTextOrHide(description)
                        loadAuthorAvatar(authorImage, context)
                        val authorDisplayname = gatewayItem.authorDisplayName
                        if (authorDisplayname != null) {
                            authorContainer.visibility = View.VISIBLE
                            authorByline.setTextOrHide(StringUtils.format(itemView.context.getString(R.string.by_author), authorDisplayname))
                        } else {
                            authorContainer.visibility = View.GONE
                        }
                    }

                    else -> {
                        // Unknown feed types hide the indicator, the author row and the type
                        // label, and show only the title and description.
                        typeIndicator.visibility = View.GONE
                        authorContainer.visibility = View.GONE
                        typeLabel.visibility = View.GONE
                        titleView.setTextOrHide(gatewayItem.title)
                        descriptionView.setTextOrHide(description)
                    }
                }
            }
        }
    }
}
