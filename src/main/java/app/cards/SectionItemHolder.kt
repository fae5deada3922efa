/*
 * Shows a section-link package item: a header image, a title, an optional circular author avatar
 * and an author name. Helper holders over the same itemView bind the attribution and the action
 * bar. Clicking anywhere on the card opens the bound item through the action handler with the
 * "layout" tag.
 */
package app.cards

import ads.nativead.ActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import utils.ViewUtils
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.service.Section
import flipboard.util.ImageManager

class SectionItemHolder(
    section: Section,
    parent: ViewGroup,
    actionHandler: ActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false),
    ) {

    private val image: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val title: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_item_section_author)
    private val authorBinder = AttributionViewHolder(section, itemView, actionHandler, false)
    private val tileBinder = ActionBarViewHolder(itemView, actionHandler, true, false)
    /**
     * Assigned in bind and read by the click listener, so it must be bound before the first click.
     */
    private lateinit var sectionItem: SectionLinkPackageItem

    init {
        itemView.setOnClickListener { view: View -> onItemClick(actionHandler, view) }
    }

    private fun onItemClick(actionHandler: ActionHandler, view: View) {
        actionHandler.openItem(sectionItem.item, itemView, "layout")
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val sectionLinkItem = packageItem as SectionLinkPackageItem
        sectionItem = sectionLinkItem
        tileBinder.bind(sectionItem)
        // The item is cast to SectionLinkItem<FeedItem> to reach its legacy item; any other item
        // type throws ClassCastException here.
        authorBinder.bind((sectionItem.item as SectionLinkItem<FeedItem>).legacyItem, sectionItem.isInGroup())
        val context = itemView.context
        ImageManager.with(context)
            .load(sectionLinkItem.image)
            .into(image)
        title.text = sectionLinkItem.title
        val authorAvatar = sectionLinkItem.authorImage

        // A missing author image hides the avatar view; otherwise it is loaded circle-cropped with
        // the avatar overlay as placeholder.
        if (authorAvatar == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_overlay_no_margin).load(authorAvatar).into(avatar)
        }

        ViewUtils.setTextOrGone(author, sectionLinkItem.authorName)
    }

}
