/*
 * Binds a sponsor header showing the sponsor's name and, when present, an icon.
 */
package app.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager.createRequestBuilder

class SponsorHeaderViewHolder(parent: ViewGroup) : SectionItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_sponsor_header, parent, false)) {

    private val sponsorIcon = itemView.findViewById<FLMediaView>(R.id.package_sponsor_header_icon)
    private val sponsorName = itemView.findViewById<TextView>(R.id.package_sponsor_header_name)

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val sponsorHeaderItem = packageItem as SponsorHeaderItem
        // Each bind first calls reset on the icon. It then either shows the icon and loads the
        // image as a bitmap or hides it when there is no image, so the icon's visibility is set on
        // every bind.
        sponsorIcon.reset()
        if (sponsorHeaderItem.image != null) {
            sponsorIcon.visibility = View.VISIBLE
            createRequestBuilder(itemView.context).asBitmap().load(sponsorHeaderItem.image).into(sponsorIcon)
        } else {
            sponsorIcon.visibility = View.GONE
        }
        sponsorName.text = sponsorHeaderItem.name
    }
}
