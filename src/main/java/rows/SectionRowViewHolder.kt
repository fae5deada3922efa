/*
 * Shows one section as a row with an optional round avatar, its title and a follow button. bind
 * stores the item, and the row's click listener, set once in the constructor, reports that item's
 * section link. A click before any bind would read an uninitialized lateinit.
 */
package rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager as ImageLoader

class SectionRowViewHolder(parent: ViewGroup, eventHandler: TvHomeAdapter.EventHandler) :
    TvHomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_home_section_row, parent, false)) {

    private lateinit var sectionRowItem: SectionRowItem
    private val avatarView: FLMediaView = itemView.findViewById(R.id.tv_home_section_row_avatar)
    private val titleView: TextView = itemView.findViewById(R.id.tv_home_section_row_title)
    private val followButton: FollowButton =
        itemView.findViewById<FollowButton>(R.id.tv_home_section_row_follow_button).apply {
            centerFollowingButton(true)
        }

    init {
        itemView.setOnClickListener { eventHandler.onSectionLinkClicked(sectionRowItem.sectionLink) }
    }

    override fun bind(item: TvHomeItem) {
        sectionRowItem = item as SectionRowItem
        val image = sectionRowItem.sectionLink.image
        // A null image hides the avatar instead of loading nothing into it.
        if (image != null) {
            avatarView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).circleCrop().load(image).into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }
        val title = sectionRowItem.sectionLink.title
        titleView.text = title
        // The section is looked up or created from the link's remote id and title, then handed to
        // the follow button after a fixed source string.
        val section = FlipboardManager.instance.user.getOrCreateSection(
            sectionRowItem.sectionLink.remoteId, null, title, null, null, false
        )
        followButton.setFrom("flipboard_tv_home")
        followButton.setSection(section)
    }
}
